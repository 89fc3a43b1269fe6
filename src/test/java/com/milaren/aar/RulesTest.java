/*
 * Checks the rules under the scan and navigation jobs with no host activity: the check-digit test
 * and the reading of card numbers and expiry dates in CreditcardControl, and the URL lists in
 * PASystem that decide where navigation goes. Each test builds its own objects. Card-number
 * extraction is reached by reflection through cardNumberIn, which hands it recognized text lines.
 */
package com.milaren.aar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules the jobs rest on: card numbers and dates, navigation URL lists. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final CreditcardControl card = new CreditcardControl();

    /**
     * The parameter class given must be ArrayList to match the method's signature; it returns the
     * number found among the lines, or "" when no line qualifies.
     */
    private String cardNumberIn(String... lines) {
        return ReflectionHelpers.callInstanceMethod(card, "getCreditcardNumber",
                ClassParameter.from(ArrayList.class, new ArrayList<>(Arrays.asList(lines))));
    }

    @Test
    public void luhnCheckDigits() {
        // Well-known check-digit test numbers pass with their spaces; a changed last digit, the
        // letter O in place of a digit, or an empty string fails.
        assertTrue(card.checkDigits("4111 1111 1111 1111"));
        assertTrue(card.checkDigits("5555 5555 5555 4444"));
        assertTrue(card.checkDigits("3782 822463 10005"));
        assertFalse(card.checkDigits("4111 1111 1111 1112"));
        assertFalse(card.checkDigits("4111 1111 1111 111O"));
        assertFalse(card.checkDigits(""));
    }

    @Test
    public void cardNumbersMustBeGroupedDigitsOfTheRightLength() {
        // A number must be digits in space-separated groups of accepted sizes that pass the check:
        // an ungrouped run, groups like "41 11", 24 digits, a failing check digit, a letter or
        // only nine digits each give "".
        assertEquals("4111 1111 1111 1111", cardNumberIn("VALID THRU", "4111 1111 1111 1111"));
        assertEquals("3782 822463 10005", cardNumberIn("3782 822463 10005"));
        assertEquals("", cardNumberIn("4111111111111111"));
        assertEquals("", cardNumberIn("41 11 1111 1111 1111"));
        assertEquals("", cardNumberIn("4111 1111 1111 1111 1111 1111"));
        assertEquals("", cardNumberIn("4111 1111 1111 1112"));
        assertEquals("", cardNumberIn("4111 1111 111A 1111"));
        assertEquals("", cardNumberIn("411 111 111"));
    }

    @Test
    public void aNumberAndDateOnOneLineAreSplit() {
        // A date trailing the number on the same line is split off and kept in expirationDate.
        assertEquals("4111 1111 1111 1111", cardNumberIn("4111 1111 1111 1111 12/25"));
        assertEquals("12/25", ReflectionHelpers.getField(card, "expirationDate"));
        // The text before the date is returned with its trailing space; text with no date gives
        // "".
        assertEquals("4111 1111 1111 1111 ", card.removeExpDateFromText("4111 1111 1111 1111 12/25"));
        assertEquals("", card.removeExpDateFromText("no date"));
    }

    @Test
    public void expiryDatesAreFoundValidatedAndPadded() {
        // A date is found with or without a space after its prefix; month 1 is padded to 01 and a
        // four-digit year 2025 is cut to 25, while month 13 or 00, a missing year or no date give
        // "".
        assertEquals("12/25", card.parseExpDate("VALID THRU 12/25"));
        assertEquals("12/25", card.parseExpDate("EXP12/25"));
        assertEquals("01/25", card.parseExpDate("1/25"));
        assertEquals("12/25", card.parseExpDate("VALID THRU 12/2025"));
        assertEquals("", card.parseExpDate("13/25"));
        assertEquals("", card.parseExpDate("00/25"));
        assertEquals("", card.parseExpDate("12/"));
        assertEquals("", card.parseExpDate("VALID THRU"));
        assertEquals("", card.parseExpDate(""));
        assertTrue(card.isValidExpDate("09/30"));
        // Without the slash, "0930" is not a valid date.
        assertFalse(card.isValidExpDate("0930"));
        // formatExpDateCC pads both parts to two digits: 5/7 becomes 05/07.
        assertEquals("05/07", card.formatExpDateCC("5/7"));
        assertEquals("12/25", card.formatExpDateCC("12/25"));
        // formatDateComponent gives "" for zero and for anything not numeric.
        assertEquals("", card.formatDateComponent("0"));
        assertEquals("", card.formatDateComponent("x"));
    }

    @Test
    public void navigationUrlLists() {
        PASystem system = new PASystem();
        // A host can be listed while an oauth_state_id parameter takes it off the list, and for
        // another host the same parameter puts it on; the app's own address and the empty string
        // are never matched.
        assertTrue(system.inNavigationActionList("https://maps.google.com/?q=x"));
        assertTrue(system.inNavigationActionList("https://www.moneypass.com/atm"));
        assertTrue(system.inNavigationActionList("https://wallet.example/account"));
        assertFalse(system.inNavigationActionList("https://wallet.example/oauth?oauth_state_id=1"));
        assertFalse(system.inNavigationActionList("https://portal.example/view?token=abc"));
        assertTrue(system.inNavigationActionList("https://bank.example/cb?oauth_state_id=1"));
        assertFalse(system.inNavigationActionList("https://app.example/home"));
        assertFalse(system.inNavigationActionList(""));

        // The host is matched without regard to case, so PORTAL.example counts.
        assertTrue(system.inRedirectAuthUrlsList("https://PORTAL.example/r?oauth_state_id=2"));
        assertFalse(system.inRedirectAuthUrlsList("https://portal.example/r"));
        assertTrue(system.hasMilarenUrlIgnoreParam("https://x.example/?isNativeApp=true"));
        assertFalse(system.hasMilarenUrlIgnoreParam("https://x.example/?q=1"));

        // URLs saved by saveNavigationActionUrls extend this list; a built-in entry matches as
        // well.
        assertFalse(system.inNavigationActionList_ORG("https://partner.example/login"));
        system.saveNavigationActionUrls(new ArrayList<>(Arrays.asList("partner.example")));
        assertTrue(system.inNavigationActionList_ORG("https://partner.example/login"));
        assertTrue(system.inNavigationActionList_ORG("https://www.chase.com/"));
    }
}
