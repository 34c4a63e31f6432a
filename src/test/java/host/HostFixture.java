/*
 * Builds a test ensemble from text lines: the constructor writes them to a temporary inventory
 * file, then creates a HostExample over that file and exposes its inventory service, placement
 * service and job context. Tests may call write later to change the inventory under the same file.
 * The static helpers index a plan's operations by server and read an operation's target host.
 */
package host;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.ensemble.placementoptimizer.PlacementOptimizerServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for a test: an inventory file written from text, the stand-ins registered as
 * HostExample registers them, and the service that HostExample creates.
 */
public class HostFixture {

	public final File file;
	public final InventoryDataModelService inventory;
	public final HostExample host;
	public final PlacementOptimizerServiceImpl service;
	public final IJobContext jobContext;
	/**
	 * Collects what HostExample prints; the PrintStream is created with autoflush on.
	 */
	public final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	public HostFixture(String... inventoryLines) throws Exception {
		file = File.createTempFile("inventory", ".txt");
		// The file is deleted when the JVM exits, not when the fixture is dropped.
		file.deleteOnExit();
		// The file must hold the lines before HostExample is created over it.
		write(inventoryLines);
		host = new HostExample(file, new PrintStream(printed, true));
		inventory = host.inventory();
		service = host.service();
		jobContext = host.jobContext();
	}

	public void write(String... inventoryLines) throws Exception {
		// Replaces the whole file, joining the lines with newlines and no trailing newline, in the
		// platform's default charset.
		Files.write(file.toPath(), String.join("\n", inventoryLines).getBytes());
	}

	/** The plan's operations by server id. */
	public static Map<String, Operation> byServer(Plan plan) {
		Map<String, Operation> ops = new HashMap<String, Operation>();
		for (Operation op : plan.getOperations()) {
			// Keyed by the server id's string form, so a later operation on the same server
			// replaces an earlier one.
			ops.put(op.getParam(ParamNames.VEID_PARAM).getValue().toString(), op);
		}
		return ops;
	}

	public static String target(Operation op) {
		return op.getParam(ParamNames.TRG_PE_PARAM).getValue().toString();
	}
}
