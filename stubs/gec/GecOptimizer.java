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
 * Keeps every VM where it is unless it must move: a VM on a host it may not be on, a VM apart from
 * one it must be collocated with, beside one it may not be collocated with, or on a host whose cpu,
 * memory or slots are over capacity. The VMs that must move are placed group by group (a group is
 * the VMs that must be collocated), largest first, on a host where the whole group fits and breaks
 * no line; with a power weight above the load balancing weight on the most loaded such host, else
 * on the least loaded one. A group that fits nowhere goes where it breaks least (see relaxed), so
 * that validation reports the missing capacity.
 */
public class GecOptimizer {

	private int hosts, vms;
	private long[] cpuCap, memCap, slotCap, cpuDemand, memDemand;
	private boolean[][] anti, colo, antiColo;
	private int[] place, previous;
	private double lbWeight, powerWeight;

	public static void main(String[] args) throws Exception {
		File input = new File(args[args.length - 1]);
		Map<String, String> lines = new HashMap<String, String>();
		for (String line : Files.readAllLines(input.toPath(), Charset.defaultCharset())) {
			int eq = line.indexOf(" = ");
			if (eq > 0) lines.put(line.substring(0, eq).trim(), line.substring(eq + 3).trim());
		}
		GecOptimizer gec = new GecOptimizer(lines);
		int changes = gec.solve();
		StringBuilder out = new StringBuilder();
		int active = 0;
		for (int h = 0; h < gec.hosts; h++) if (gec.load(h, gec.cpuDemand) > 0) active++;
		for (int v = 0; v < gec.vms; v++) out.append(v == 0 ? "" : ",").append(gec.place[v] + 1);
		out.append("\nnum of changes = ").append(changes)
			.append("\nnum of active hosts = ").append(active)
			.append("\nload balancing score = ").append(gec.balanceScore()).append('\n');
		Files.write(new File(input.getAbsoluteFile().getParentFile(), "vir.result").toPath(),
			out.toString().getBytes(Charset.defaultCharset()));
	}

	GecOptimizer(Map<String, String> in) {
		hosts = Integer.parseInt(in.get("number of hosts"));
		vms = Integer.parseInt(in.get("number of virtual machines"));
		cpuCap = longs(in.get("cpu hosts capacity additive"));
		memCap = longs(in.get("mem hosts capacity additive"));
		slotCap = longs(in.get("slot hosts capacity additive"));
		cpuDemand = longs(in.get("cpu vms min demand additive"));
		memDemand = longs(in.get("mem vms min demand additive"));
		anti = matrix(in.get("anti-location matrix"), hosts);
		colo = matrix(in.get("colocation matrix"), vms);
		antiColo = matrix(in.get("anti-colocation matrix"), vms);
		lbWeight = Double.parseDouble(in.get("load balancing weight"));
		powerWeight = Double.parseDouble(in.get("power weight"));
		previous = new int[vms];
		String[] rows = in.get("previous placement").split(", ");
		for (int h = 0; h < hosts; h++)
			for (int v = 0; v < vms; v++)
				if (rows[h].charAt(v) == '1') previous[v] = h;
		place = previous.clone();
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

	/** Returns the number of VMs whose host changed. */
	int solve() {
		List<List<Integer>> groups = groups();
		List<List<Integer>> toMove = new ArrayList<List<Integer>>();
		// A group that must move leaves at once, so the other side of an anti-colocation may stay.
		for (List<Integer> g : groups) {
			if (keeps(g)) continue;
			toMove.add(g);
			for (int v : g) place[v] = -1;
		}
		// Overloaded hosts shed their smallest groups first until they fit.
		for (int h = 0; h < hosts; h++) {
			while (over(h)) {
				List<Integer> smallest = null;
				for (List<Integer> g : groups)
					if (!toMove.contains(g) && place[g.get(0)] == h && (smallest == null || size(g) < size(smallest))) smallest = g;
				if (smallest == null) break;
				toMove.add(smallest);
				for (int v : smallest) place[v] = -1;
			}
		}
		toMove.sort((a, b) -> Long.compare(size(b), size(a)));
		for (List<Integer> g : toMove) {
			int best = -1;
			for (int h = 0; h < hosts; h++) {
				if (!fits(g, h)) continue;
				if (best < 0 || better(h, best)) best = h;
			}
			if (best < 0) best = relaxed(g);
			for (int v : g) place[v] = best >= 0 ? best : previous[v];
		}
		int changes = 0;
		for (int v = 0; v < vms; v++) if (place[v] != previous[v]) changes++;
		return changes;
	}

	/** The VMs joined by the colocation matrix, each group once. */
	private List<List<Integer>> groups() {
		int[] root = new int[vms];
		for (int v = 0; v < vms; v++) root[v] = v;
		for (int a = 0; a < vms; a++)
			for (int b = 0; b < vms; b++)
				if (colo[a][b]) root[find(root, a)] = find(root, b);
		Map<Integer, List<Integer>> byRoot = new HashMap<Integer, List<Integer>>();
		List<List<Integer>> groups = new ArrayList<List<Integer>>();
		for (int v = 0; v < vms; v++) {
			List<Integer> g = byRoot.get(find(root, v));
			if (g == null) {
				g = new ArrayList<Integer>();
				byRoot.put(find(root, v), g);
				groups.add(g);
			}
			g.add(v);
		}
		return groups;
	}

	private static int find(int[] root, int v) {
		while (root[v] != v) v = root[v];
		return v;
	}

	/** A group may stay when it is on one host that it may be on, beside no VM it must avoid. */
	private boolean keeps(List<Integer> g) {
		int h = place[g.get(0)];
		for (int v : g) {
			if (place[v] != h || anti[h][v]) return false;
			for (int o = 0; o < vms; o++)
				if (o != v && antiColo[v][o] && place[o] == h) return false;
		}
		return true;
	}

	/**
	 * For a group that fits nowhere: among the hosts it may be on, the one where it breaks the
	 * fewest anti-colocations, then its own host, then the one with the most cpu left; so the
	 * result names what is missing. A placed group may stay on its own host though it may not be
	 * there (as a server that an evacuation cannot move); the dummy host (the first, with infinite
	 * capacity) is never its own. -1 when it may be on no host.
	 */
	private int relaxed(List<Integer> g) {
		int best = -1;
		long[] bestKey = null;
		next: for (int h = 0; h < hosts; h++) {
			long conflicts = 0, stays = 0;
			for (int v : g) {
				if (anti[h][v] && (previous[v] != h || h == 0)) continue next;
				if (previous[v] != h) stays = 1;
				for (int o = 0; o < vms; o++) if (o != v && antiColo[v][o] && place[o] == h) conflicts++;
			}
			long[] key = { conflicts, stays, load(h, cpuDemand) - cpuCap[h] };
			if (best < 0 || Arrays.compare(key, bestKey) < 0) {
				best = h;
				bestKey = key;
			}
		}
		return best;
	}

	private boolean fits(List<Integer> g, int h) {
		long cpu = 0, mem = 0;
		for (int v : g) {
			if (anti[h][v]) return false;
			for (int o = 0; o < vms; o++)
				if (o != v && antiColo[v][o] && place[o] == h) return false;
			cpu += cpuDemand[v];
			mem += memDemand[v];
		}
		return load(h, cpuDemand) + cpu <= cpuCap[h] && load(h, memDemand) + mem <= memCap[h]
			&& count(h) + g.size() <= slotCap[h];
	}

	private boolean over(int h) {
		return load(h, cpuDemand) > cpuCap[h] || load(h, memDemand) > memCap[h] || count(h) > slotCap[h];
	}

	/** Power packs onto the most loaded host; otherwise the least loaded one wins. */
	private boolean better(int h, int than) {
		double diff = share(h) - share(than);
		return powerWeight > lbWeight ? diff > 0 : diff < 0;
	}

	private double share(int h) {
		return (double) load(h, cpuDemand) / Math.max(1, cpuCap[h]);
	}

	private long load(int h, long[] demand) {
		long sum = 0;
		for (int v = 0; v < vms; v++) if (place[v] == h) sum += demand[v];
		return sum;
	}

	private int count(int h) {
		int n = 0;
		for (int v = 0; v < vms; v++) if (place[v] == h) n++;
		return n;
	}

	private long size(List<Integer> g) {
		long s = 0;
		for (int v : g) s += cpuDemand[v];
		return s;
	}

	private double balanceScore() {
		double max = 0;
		for (int h = 0; h < hosts; h++) max = Math.max(max, share(h));
		return max;
	}
}
