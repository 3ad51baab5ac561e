/*
 * Checks SSFunctions on its own: the sign of a negative-angle sine, tangent values including the
 * Integer.MAX_VALUE result at 90, and upper-casing of a long text.
 */
package com.raldania.furby;

import static org.junit.Assert.*;

import com.raldania.utils.SSFunctions;

import org.junit.Test;

/** SSFunctions' sines and tangents, and case changes. */
public class FunctionsTest {

    @Test
    public void sinesKeepTheirSignAndTangentsTheirScale() {
        assertEquals(-5000, SSFunctions.seno(-30));
        assertEquals(10000, SSFunctions.tangente(45));
        assertEquals(Integer.MAX_VALUE, SSFunctions.tangente(90));
    }

    @Test
    public void aTextLongerThan127CharactersChangesCase() {
        StringBuffer text = new StringBuffer();
        // Twenty copies of the 11-character phrase make 220 characters, above the 127 the test
        // name points to.
        for (int i = 0; i < 20; i++) text.append("furby isle ");
        assertEquals(text.toString().toUpperCase(), SSFunctions.toUpperCase(text.toString()));
    }
}
