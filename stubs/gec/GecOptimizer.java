// Stand-in for the GEC optimizer, the outside program that GecInvoker runs (through gec.sh beside
// this file): it reads the input GecPlacementAdapter writes and writes vir.result beside it.
package gec;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Places every VM of the input on one host by an exact depth-first search, with pruning, over the
 * placements. The rules a placement keeps:
 * - on each host: the VMs' cpu min demands within its cpu capacity, their cpu estimated demands
 *   within its cpu availability (the cpu it may be loaded to), their mem min demands within its
 *   mem capacity, and their number within its slots;
 * - a VM that the location matrix marks for some host is on such a host; no VM is on a host that
 *   the anti-location matrix marks for it;
 * - the VMs the colocation matrix pairs share a host; those the anti-colocation matrix pairs do not.
 * The dummy host (the first: the adapter sorts the hosts by capacity and gives it the largest) is
 * no rule to break: a VM that the anti-location matrix keeps off it never goes there.
 *
 * Score, lower is better: minimal changes weight x changes + power weight x active hosts + load
 * balancing weight x load balancing score. Changes are the VMs whose host differs from the previous
 * placement, active hosts the real hosts that hold a VM, and the load balancing score the sum over
 * the real hosts of estimated cpu^2 / availability, divided by the sum of their availabilities (the
 * availability-weighted mean of the squared utilization, least when every host is loaded alike).
 *
 * The search takes, in this order: the fewest broken rules (each VM on a host that the location
 * matrices bar, each pair against its matrix and each limit of a host exceeded count one), then the
 * least excess over the limits (the sum of each excess over its limit), so that where no placement
 * keeps every rule the least broken one is written and validation names what is missing; with "minimize num of virtual machines on host" 1, the fewest VMs on the dummy host (the
 * shadows go to real hosts where room allows); the lowest score. The relaxation is a tolerance in
 * percent: a second search takes, among those placements whose score is within it of the lowest,
 * the one with the fewest changes (then the lowest score). Each search stops after 10,000,000 steps
 * (placements of one VM tried; a count, so that the answer is the same on every machine) and the best
 * placement found by then is written: where no placement keeps every rule there is little to prune
 * by, and the search would otherwise walk the placements one by one.
 */
public class GecOptimizer {

	private static final int DUMMY = 0;
	/** The steps each search may take (see above). */
	private static final long STEPS = 10000000;

	private final int hosts, vms;
	/** Per limit (cpu min demand, cpu estimated demand, mem min demand, VM count): the hosts' limits and the VMs' demands. */
	private final long[][] limit, demand;
	private final boolean[][] loc, anti, colo, antiColo;
	private final boolean[] located;
	private final int[] previous;
	private final double lbWeight, powerWeight, changeWeight, relaxation;
	private final boolean placeShadows;
	private final List<Integer> order = new ArrayList<Integer>();
	private final long availabilitySum;

	/** The search's state: the placement so far (-1 for a VM not yet placed) and what it uses and breaks. */
	private final int[] place;
	private final long[][] used;
	private int broken, onDummy, changes, active;
	private double excess, lbSum;

	private int[] best;
	private double[] bestKey;
	private double scoreLimit = Double.POSITIVE_INFINITY;
	private boolean fewestChanges;
	private long steps;

	public static void main(String[] args) throws Exception {
		File input = new File(args[args.length - 1]);
		Map<String, String> lines = new HashMap<String, String>();
		for (String line : Files.readAllLines(input.toPath(), Charset.defaultCharset())) {
			int eq = line.indexOf(" = ");
			if (eq > 0) lines.put(line.substring(0, eq).trim(), line.substring(eq + 3).trim());
		}
		GecOptimizer gec = new GecOptimizer(lines);
		int[] placement = gec.solve();
		StringBuilder out = new StringBuilder();
		for (int v = 0; v < gec.vms; v++) out.append(v == 0 ? "" : ",").append(placement[v] + 1);
		out.append("\nnum of changes = ").append(gec.changes)
			.append("\nnum of active hosts = ").append(gec.active)
			.append("\nload balancing score = ").append(gec.lbSum / gec.availabilitySum).append('\n');
		Files.write(new File(input.getAbsoluteFile().getParentFile(), "vir.result").toPath(),
			out.toString().getBytes(Charset.defaultCharset()));
	}

	GecOptimizer(Map<String, String> in) {
		hosts = Integer.parseInt(in.get("number of hosts"));
		vms = Integer.parseInt(in.get("number of virtual machines"));
		limit = new long[][] { longs(in.get("cpu hosts capacity additive")), longs(in.get("cpu hosts availability additive")),
			longs(in.get("mem hosts capacity additive")), longs(in.get("slot hosts capacity additive")) };
		long[] one = new long[vms];
		Arrays.fill(one, 1);
		demand = new long[][] { longs(in.get("cpu vms min demand additive")), longs(in.get("cpu vms estimated demand")),
			longs(in.get("mem vms min demand additive")), one };
		loc = matrix(in.get("location matrix"), hosts);
		anti = matrix(in.get("anti-location matrix"), hosts);
		colo = matrix(in.get("colocation matrix"), vms);
		antiColo = matrix(in.get("anti-colocation matrix"), vms);
		located = new boolean[vms];
		for (int h = 0; h < hosts; h++)
			for (int v = 0; v < vms; v++) located[v] |= loc[h][v];
		lbWeight = Double.parseDouble(in.get("load balancing weight"));
		powerWeight = Double.parseDouble(in.get("power weight"));
		changeWeight = Double.parseDouble(in.get("minimal changes weight"));
		relaxation = Double.parseDouble(in.get("optimization relaxation"));
		placeShadows = in.get("minimize num of virtual machines on host").equals("1");
		previous = new int[vms];
		String[] rows = in.get("previous placement").split(", ");
		for (int h = 0; h < hosts; h++)
			for (int v = 0; v < vms; v++)
				if (rows[h].charAt(v) == '1') previous[v] = h;
		long sum = 0;
		for (int h = 0; h < hosts; h++) if (h != DUMMY) sum += limit[1][h];
		availabilitySum = Math.max(1, sum);
		for (int v = 0; v < vms; v++) order.add(v);
		// The largest VMs first, so that full hosts show early.
		order.sort((a, b) -> Long.compare(demand[0][b], demand[0][a]));
		place = new int[vms];
		Arrays.fill(place, -1);
		used = new long[limit.length][hosts];
	}

	private static long[] longs(String line) {
		String[] cells = line.split(",\\s*");
		long[] values = new long[cells.length];
		for (int i = 0; i < cells.length; i++) values[i] = Long.parseLong(cells[i].trim());
		return values;
	}

	/** Rows are joined by ", ", cells by ",". */
	private boolean[][] matrix(String line, int rowCount) {
		boolean[][] m = new boolean[rowCount][vms];
		String[] rows = line.split(", ");
		for (int r = 0; r < rowCount; r++) {
			String[] cells = rows[r].split(",");
			for (int c = 0; c < vms; c++) m[r][c] = cells[c].trim().equals("1");
		}
		return m;
	}

	/** The best placement; the state is left as that placement's. */
	int[] solve() {
		search(0);
		scoreLimit = bestKey[4] * (1 + relaxation / 100) + 1e-9;
		fewestChanges = true;
		bestKey = null;
		steps = 0;
		search(0);
		int[] result = best;
		for (int v = 0; v < vms; v++) assign(v, result[v]);
		return result;
	}

	private double score() {
		return changeWeight * changes + powerWeight * active + lbWeight * lbSum / availabilitySum;
	}

	/** Each part can only grow as more VMs are placed, so a partial key bounds every completion. */
	private double[] key() {
		return new double[] { broken, excess, placeShadows ? onDummy : 0, fewestChanges ? changes : 0, score() };
	}

	private void search(int depth) {
		double[] key = key();
		if (key[4] > scoreLimit || (bestKey != null && Arrays.compare(key, bestKey) >= 0)) return;
		if (depth == vms) {
			best = place.clone();
			bestKey = key;
			return;
		}
		int v = order.get(depth);
		// The previous host first, then the real hosts, the dummy host last.
		List<Integer> candidates = new ArrayList<Integer>();
		if (previous[v] != DUMMY) candidates.add(previous[v]);
		for (int h = 0; h < hosts; h++) if (h != DUMMY && h != previous[v]) candidates.add(h);
		if (!anti[DUMMY][v]) candidates.add(DUMMY);
		for (int h : candidates) {
			if (++steps > STEPS) return;
			int breaks = assign(v, h);
			search(depth + 1);
			unassign(v, h, breaks);
		}
	}

	/** Places VM v on host h and returns the number of rules that this breaks. */
	private int assign(int v, int h) {
		int breaks = (located[v] && !loc[h][v] ? 1 : 0) + (anti[h][v] ? 1 : 0);
		for (int o = 0; o < vms; o++) {
			if (o == v || place[o] < 0) continue;
			if ((colo[v][o] || colo[o][v]) && place[o] != h) breaks++;
			if ((antiColo[v][o] || antiColo[o][v]) && place[o] == h) breaks++;
		}
		for (int r = 0; r < limit.length; r++) {
			if (used[r][h] <= limit[r][h] && used[r][h] + demand[r][v] > limit[r][h]) breaks++;
			excess += excess(r, h, v);
		}
		if (h == DUMMY) onDummy++;
		else {
			if (used[3][h] == 0) active++;
			lbSum += (Math.pow(used[1][h] + demand[1][v], 2) - Math.pow(used[1][h], 2)) / Math.max(1, limit[1][h]);
		}
		for (int r = 0; r < limit.length; r++) used[r][h] += demand[r][v];
		if (h != previous[v]) changes++;
		place[v] = h;
		broken += breaks;
		return breaks;
	}

	private void unassign(int v, int h, int breaks) {
		broken -= breaks;
		place[v] = -1;
		if (h != previous[v]) changes--;
		for (int r = 0; r < limit.length; r++) {
			used[r][h] -= demand[r][v];
			excess -= excess(r, h, v);
		}
		if (h == DUMMY) onDummy--;
		else {
			if (used[3][h] == 0) active--;
			lbSum -= (Math.pow(used[1][h] + demand[1][v], 2) - Math.pow(used[1][h], 2)) / Math.max(1, limit[1][h]);
		}
	}

	/** How much VM v adds to the excess of host h over limit r, as a share of the limit. */
	private double excess(int r, int h, int v) {
		long over = used[r][h] - limit[r][h];
		return (double) (Math.max(0, over + demand[r][v]) - Math.max(0, over)) / Math.max(1, limit[r][h]);
	}
}
