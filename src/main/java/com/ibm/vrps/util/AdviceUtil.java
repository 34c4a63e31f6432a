package com.ibm.vrps.util;

import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.ResidualCapacityAdviceElement;
import com.ibm.vrps.ae.iface.ResourceDemandAdviceElement;
import com.ibm.vrps.iface.AdviceRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Printable forms of advice for logs and dumps.
 */
public class AdviceUtil {

	/**
	 * One line per advice element of the repository, in the order of their printed forms. Each
	 * element prints through its own toString, so subclasses may add to the line.
	 */
	public static String toString(AdviceRepository ar) {
		if (ar == null) {
			return "null";
		}
		List<String> lines = new ArrayList<String>();
		for (AdviceElement ae : ar.getAdviceElements(null, null, null, null)) {
			lines.add(String.valueOf(ae));
		}
		lines.sort(null);
		StringBuilder sb = new StringBuilder();
		sb.append(lines.size()).append(" advice elements\n");
		for (String line : lines) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Type, rigor, ID, advisor, associated VEs and PEs, the resource of resource-demand and
	 * residual-capacity elements, and the reason. Built from the element's getters only, never
	 * from its toString, which may itself call this method.
	 */
	public static String toString(AdviceElement ae) {
		if (ae == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(ae.getAdviceElementType()).append(" ").append(ae.getAdviceRigor());
		sb.append(" [").append(ae.getClass().getSimpleName()).append("]");
		sb.append(" id=").append(ae.getAdviceElementID());
		sb.append(" advisor=").append(ae.getAdvisorID());
		sb.append(" VEs={").append(SetUtil.stringify(ae.getVirtualEntityIDs())).append("}");
		sb.append(" PEs={").append(SetUtil.stringify(ae.getPhysicalEntityIDs())).append("}");
		if (ae instanceof ResourceDemandAdviceElement) {
			sb.append(" demand=").append(((ResourceDemandAdviceElement) ae).getResourceDemand());
		}
		if (ae instanceof ResidualCapacityAdviceElement) {
			sb.append(" residual=").append(((ResidualCapacityAdviceElement) ae).getResidualCapacity());
		}
		sb.append(" reason=").append(ae.getReason());
		return sb.toString();
	}
}
