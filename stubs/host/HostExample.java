// Stand-in for the host platform's part, as one short example: it loads an inventory file,
// registers the host's stand-ins with ServicesFactory, makes a job context, creates
// PlacementOptimizerServiceImpl and runs the jobs named on its command line, in order.
package host;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.impl.seq.ParallelPlanImpl;
import com.ibm.avsm.util.PlanUtil;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService.OptimizationGoal;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService.OptimizationGoalType;
import com.ibm.ensemble.common.services.factory.ServicesFactory;
import com.ibm.ensemble.datamodel.util.pubint.VSCInfo;
import com.ibm.ensemble.northboundbroker.result.PlanComputationResult;
import com.ibm.ensemble.placementoptimizer.PlacementOptimizerServiceImpl;
import com.ibm.vrps.iface.RegisteredAdvisor;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Usage: HostExample INVENTORY JOB [ARGS] [JOB [ARGS]]... where JOB is one of
 * <pre>
 * deploy VSC | optimize | check | remove VSC
 * evacuate-hosts HOST... | evacuate-servers SERVER... | urgent-evacuate SERVER...
 * validate [--final] [--mark-stale] [--ignore-soft] | cancel | cancel-all | cleanup
 * </pre>
 * and the flags --reserve, --energy, --performance, --remote-restart, --no-relocation,
 * --allow-unencapsulation and --scheduled (the operations of the last plan a job returned are the
 * job's scheduled operations) go with the job they follow. validate (against the current
 * inventory, no other operations scheduled; --mark-stale and --ignore-soft set markStaleOperations
 * and softDontCare) and cancel act on the last plan a job returned.
 */
public class HostExample {

	private static final List<String> JOBS = Arrays.asList("deploy", "optimize", "check", "remove",
			"evacuate-hosts", "evacuate-servers", "urgent-evacuate", "validate", "cancel", "cancel-all", "cleanup");

	private final InventoryDataModelService _inventory;
	private final PlacementOptimizerServiceImpl _service;
	private final IJobContext _jobContext;
	private final PrintStream _out;

	public HostExample(File inventoryFile, PrintStream out) throws Exception {
		_inventory = new InventoryDataModelService(inventoryFile);
		_out = out;
		ServicesFactory.setDataModelService(_inventory);
		ServicesFactory.setRegisteredAdvisors(Collections.<RegisteredAdvisor>singleton(new InventoryAdvisor(_inventory)));
		_jobContext = new HostJobContext(new HostJob(1, "example", _inventory.getEnsembleId()));
		_service = new PlacementOptimizerServiceImpl();
	}

	public InventoryDataModelService inventory() {
		return _inventory;
	}

	public PlacementOptimizerServiceImpl service() {
		return _service;
	}

	public IJobContext jobContext() {
		return _jobContext;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: HostExample INVENTORY JOB [ARGS] [JOB [ARGS]]...  JOB: " + JOBS);
			System.exit(2);
		}
		HostExample host;
		try {
			host = new HostExample(new File(args[0]), System.out);
		} catch (DataModelException e) { // an inventory that cannot be read or is refused
			System.out.println(e.getMessage());
			System.exit(1);
			return;
		}
		List<String> job = null;
		Plan plan = null;
		for (String word : Arrays.asList(args).subList(1, args.length)) {
			if (JOBS.contains(word)) {
				if (job != null) plan = host.run(job, plan);
				job = new ArrayList<String>();
			}
			if (job == null) throw new IllegalArgumentException("Not a job: " + word);
			job.add(word);
		}
		host.run(job, plan);
	}

	/**
	 * Runs one job on the last plan a job returned, printing its plan or its exception; returns the
	 * job's plan, or that last plan when the job returns none.
	 */
	public Plan run(List<String> job, Plan previous) {
		Set<String> flags = new HashSet<String>();
		Set<String> ids = new LinkedHashSet<String>();
		for (String word : job.subList(1, job.size())) {
			(word.startsWith("--") ? flags : ids).add(word);
		}
		boolean reserve = flags.contains("--reserve");
		Set<OptimizationGoal> goals = new HashSet<OptimizationGoal>();
		if (flags.contains("--energy"))
			goals.add(new OptimizationGoal(OptimizationGoalType.ENERGY, new IPlacementService.GoalImportance(1.0)));
		if (flags.contains("--performance"))
			goals.add(new OptimizationGoal(OptimizationGoalType.PERFORMANCE, new IPlacementService.GoalImportance(1.0)));
		IPlacementService.MigrationMethod method = flags.contains("--remote-restart")
				? IPlacementService.MigrationMethod.REMOTE_RESTART : IPlacementService.MigrationMethod.LIVE_MIGRATION;
		Set<Operation> scheduled = new HashSet<Operation>();
		if (flags.contains("--scheduled") && previous != null) scheduled.addAll(previous.getOperations());
		_out.println("== " + String.join(" ", job));
		try {
			Plan plan = null;
			switch (job.get(0)) {
			case "deploy":
				String vscId = ids.iterator().next();
				VSCInfo vsc = _inventory.getVSCInfo(vscId);
				if (vsc == null) {
					_out.println("The inventory holds no VSC " + vscId + " to deploy");
					return previous;
				}
				plan = _service.getDeploymentPlan(_jobContext, vsc, scheduled, goals, 1, reserve);
				break;
			case "optimize":
				plan = _service.getOptimizationPlan(_jobContext, scheduled, goals, reserve);
				break;
			case "check":
				_service.checkPlacementCompliance(_jobContext, false);
				_out.println("compliant");
				return previous;
			case "remove":
				plan = _service.getRemovalPlan(_jobContext, ids.iterator().next(), scheduled, goals, reserve);
				break;
			case "evacuate-hosts":
			case "evacuate-servers":
				plan = _service.getEvacuationPlan(_jobContext, ids, method, job.get(0).equals("evacuate-hosts"),
						flags.contains("--allow-unencapsulation"), flags.contains("--no-relocation"), scheduled, goals, reserve);
				break;
			case "urgent-evacuate":
				plan = _service.getUrgentEvacuationPlan(_jobContext, ids, method, scheduled);
				break;
			case "validate":
				plan = _service.validateComputePlan(_jobContext, previous, scheduled, flags.contains("--mark-stale"),
						flags.contains("--ignore-soft"), flags.contains("--final"));
				_out.println("fully parallel: " + ((ParallelPlanImpl) plan).isFullyParallel());
				break;
			case "cancel":
			case "cancel-all":
				_service.cancelPlanReservations(_jobContext, job.get(0).equals("cancel") ? new PlanComputationResult(previous)
						: PlanComputationResult.CANCEL_ALL_RESERVATION_RESOURCE_MARKER);
				_out.println("cancelled");
				return previous;
			case "cleanup":
				_service.afterJobCleanup(_jobContext);
				_out.println("cleaned up");
				return previous;
			default:
				throw new IllegalArgumentException("Not a job: " + job.get(0));
			}
			_out.println(PlanUtil.toString(plan));
			return plan;
		} catch (InvalidPlacementException e) {
			_out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
			_out.println("recommendations: " + e.getRecommendationsSet());
		} catch (Exception e) {
			_out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
		return previous;
	}
}
