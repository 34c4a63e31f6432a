package com.ibm.ensemble.aefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.avsm.planning.iface.AdviceElementViolation;
import com.ibm.avsm.planning.iface.HostCapacityViolation;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.vrps.iface.AdviceElementType;

import host.HostFixture;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Every kind of advice the host's advisor hands in through the factory is honoured by validation.
 */
public class AdviceElementFactoryServiceImplTest {

	@Test
	public void aPlacementBreakingEachKindOfAdviceIsReportedAsAViolationOfThatKind() throws Exception {
		// A and B share H1, C and D are apart, E is on H2, H2 holds more than its 4000 cpu, and R
		// finds no room elsewhere should H1 fail.
		HostFixture f = new HostFixture("ensemble E1", "host H1 cpu=8000 memory=32768 vcpu=32", "host H2 cpu=4000 memory=32768 vcpu=32",
				"vsc V", "server A vsc=V host=H1 cpu=500 memory=1024 vcpu=1", "server B vsc=V host=H1 cpu=500 memory=1024 vcpu=1",
				"server C vsc=V host=H1 cpu=500 memory=1024 vcpu=1", "server D vsc=V host=H2 cpu=2000 memory=1024 vcpu=1",
				"server E vsc=V host=H2 cpu=3000 memory=1024 vcpu=1", "server R vsc=V host=H1 cpu=5000 memory=1024 vcpu=1",
				"anti-collocate A B", "collocate C D", "may-not-locate H2 E", "resilient R");
		try {
			f.service.checkPlacementCompliance(f.jobContext, false);
			fail("compliant");
		} catch (InvalidPlacementException e) {
			Set<AdviceElementType> kinds = EnumSet.noneOf(AdviceElementType.class);
			for (AdviceElementViolation v : e.getAEViolations()) kinds.add(v.getViolatedAdviceElement().getAdviceElementType());
			assertEquals(EnumSet.of(AdviceElementType.MAY_NOT_COLLOCATE_AE, AdviceElementType.MUST_COLLOCATE_AE,
					AdviceElementType.MAY_NOT_LOCATE_AE, AdviceElementType.RESILIENT_VE_AE), kinds);
			Set<String> full = new HashSet<String>();
			for (HostCapacityViolation v : e.getHostCapacityViolations()) full.add(v.getPhysicalEntityIDs().toString());
			assertEquals(Set.of("[H2]"), full);
		}
	}
}
