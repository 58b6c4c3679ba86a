package de.velvonia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class IrisMgrTest
{
	@Test
	void piecesOfAListBuild() throws Exception {
		IrisMgr mgr = new IrisMgr();
		assertTrue(mgr.getPiecesFromListBuild(null).isEmpty());
		// $LB("ab",200): a string item, then the integer 200 whose byte is above 127
		assertEquals(Arrays.asList("ab", "200"), mgr.getPiecesFromListBuild("\u0004\u0001ab\u0003\u0004\u00c8"));
	}
}
