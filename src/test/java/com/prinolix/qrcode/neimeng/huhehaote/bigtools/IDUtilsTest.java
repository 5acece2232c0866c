/*
 * Checks IDUtils.isID on 18 character ID numbers. It must accept a valid number whose last
 * character is a digit, or an X in either case. It must refuse wrong lengths, an X before the end,
 * a region starting with 0, an impossible or future birth date, and a wrong check character.
 */
package com.prinolix.qrcode.neimeng.huhehaote.bigtools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IDUtilsTest {

    @Test
    public void acceptsARealNumberWithItsCheckDigitOrX() {
        assertTrue(IDUtils.isID("150102195203151233"));
        assertTrue(IDUtils.isID("11010519491231002X"));
        assertTrue(IDUtils.isID("11010519491231002x"));
    }

    @Test
    public void refusesAWrongFormatDateOrCheckDigit() {
        assertFalse(IDUtils.isID("15010219520315123"));     // 17 digits
        assertFalse(IDUtils.isID("1501021952031512331"));   // 19 digits
        assertFalse(IDUtils.isID("15010219520315X233"));    // X not last
        assertFalse(IDUtils.isID("050102195203151233"));    // region starts with 0
        assertFalse(IDUtils.isID("110105194902300025"));    // 30 February
        assertFalse(IDUtils.isID("150102299901011237"));    // born in the future
        assertFalse(IDUtils.isID("150102195203151230"));    // check digit
        assertFalse(IDUtils.isID("110105194912310020"));    // 0 where X is due
    }
}
