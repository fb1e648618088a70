/*
 * Drives the home page form through HomePage.run and checks the printed lines for tab activation,
 * tab visibility, the guide, the tips data and the single-sign-on frame. Each run starts with a
 * login line giving tenant, account and user id, and sometimes a username and name. Most runs then
 * set enablelingeecob with a param line and open the form. Every run builds a fresh host runner,
 * and every open builds a fresh view. Even so, the tests expect a saved tab, a guide already shown
 * and a signed agreement to carry over into later runs. System properties set here last for the
 * rest of the JVM, apart from enablelingee, which is cleared.
 */
package kd.sys.xhportal.formplugin.portal;

import static kd.sys.xhportal.formplugin.portal.HomePage.count;
import static kd.sys.xhportal.formplugin.portal.HomePage.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.bos.login.cache.LoginCacheService;

/** Each test has a tenant and an account of its own; user 1 is the administrator. */
public class XhLingjiAiHomePluginTest {
    /**
     * Sets the public parameter enablelingeecob. In these tests 1 shows the tab and 2 hides it.
     * With 0, the enablelingee system properties decide, as in the third test.
     */
    private static final String SHOWN = "param enablelingeecob 1";
    /**
     * The tests look for this fragment in the printed output to tell whether the guide data was
     * sent.
     */
    private static final String GUIDE = "\"guideVisible\":true";

    /**
     * The frame URL in the sign-on test carries lingeeTId=L-t7, so it takes host_instance_id from
     * this property. Tenants without the property, or with a property that has no usable
     * host_instance_id, get tips of text type 2 instead.
     */
    private static void hostInstance(String tenant) {
        System.setProperty(tenant + "_mcp_hostprop", "{\"host_instance_id\":\"L-" + tenant + "\"}");
    }

    /** The administrator signs the tenant's agreement, from an account that the test does not use. */
    private static void sign(String tenant) throws Exception {
        // The sign line needs the privacy form that activateLingee showed. If no form is open, the
        // host prints "no form is open" and nothing is signed. Signing hands the form's privacyIds
        // to the privacy service and reports success true to the plug-in that asked.
        run("login " + tenant + " signer 1", SHOWN, "open", "event xhlingee_tips activateLingee", "sign");
    }

    /**
     * Runs open, tab tabpageap, open in one run. The second open builds a new view, so the tab
     * chosen before it must have been saved outside the page.
     */
    @Test
    public void openActivatesXhaiLingeeFirstAndThenTheSavedTab() throws Exception {
        String out = run("login t1 a1 2", SHOWN, "open", "tab tabpageap", "open");
        // indexOf gives -1 for a missing line, so a missing tabpageap activation fails this check.
        assertTrue(out.indexOf("tabap activeTab tabpageap") > out.indexOf("tabap activeTab xhai_lingee"));
    }

    /**
     * Each call to run is a separate host run for tenant t1b, user 2.
     */
    @Test
    public void openWithACodeOrAHiddenTabActivatesNoTab() throws Exception {
        assertFalse(run("login t1b a1b 2", "param enablelingeecob 2", "open").contains("activeTab xhai_lingee"));
        run("login t1b a1b 2", SHOWN, "open");
        String hidden = run("login t1b a1b 2", "param enablelingeecob 2", "open");
        // Tab.activeTab prints the key straight after "activeTab ", so this line means a tab was
        // activated with an empty key. A null key would print "null". An empty key is not one of
        // the tab's pages, so it raises no selection.
        assertTrue(hidden.contains("tabap activeTab " + System.lineSeparator()));
        // "open CODE" passes CODE as the custom parameter code of the form. With it, no tab is
        // activated at all.
        assertFalse(run("login t1b a1b 2", SHOWN, "open CODE").contains("activeTab"));
    }

    /**
     * t2b has no property of its own, so with enablelingeecob 0 it falls back to the global
     * enablelingee=false and is hidden. t2 is shown through t2_enablelingee=true.
     */
    @Test
    public void publicParameterThenTenantPropertyShowOrHideTheTab() throws Exception {
        assertTrue(run("login t2 a2 2", SHOWN, "open").contains("xhai_lingee updateControlMetadata {\"icon\":"));
        String hidden = run("login t2 a2 2", "param enablelingeecob 2", "open");
        assertTrue(hidden.contains("setVisible false [xhai_lingee]") && !hidden.contains("updateControlMetadata"));
        System.setProperty("enablelingee", "false");
        System.setProperty("t2_enablelingee", "true");
        try {
            assertTrue(run("login t2 a2 2", "param enablelingeecob 0", "open").contains("updateControlMetadata"));
            assertTrue(run("login t2b a2 2", "param enablelingeecob 0", "open").contains("setVisible false [xhai_lingee]"));
        } finally {
            System.clearProperty("enablelingee");
        }
    }

    /**
     * Traces the guide for tenant t3. Unsigned user 2 gets no guide. Unsigned administrator 1 gets
     * it once. After signing, user 2 gets it once. User 1 of account a3b gets none, after user 1
     * of a3 has already seen it.
     */
    @Test
    public void guideShowsOnceForSignedUsersAndTheUnsignedAdministrator() throws Exception {
        assertFalse(run("login t3 a3 2", SHOWN, "open").contains(GUIDE));
        assertTrue(run("login t3 a3 1", SHOWN, "open").contains(GUIDE));
        assertFalse(run("login t3 a3 1", SHOWN, "open").contains(GUIDE));
        sign("t3");
        assertTrue(run("login t3 a3 2", SHOWN, "open").contains(GUIDE));
        assertFalse(run("login t3 a3 2", SHOWN, "open").contains(GUIDE));
        assertFalse(run("login t3 a3b 1", SHOWN, "open").contains(GUIDE));
    }

    /**
     * "other" is not a home tab, so the saved tab stays tabpageap. Selecting xhai_lingee in the
     * next run replaces it, and the last run opens on xhai_lingee.
     */
    @Test
    public void onlyTheTwoHomeTabsAreSaved() throws Exception {
        // The host's tab command calls select on every Tab control, whether or not the key is one
        // of its pages.
        run("login t4 a4 2", SHOWN, "open", "tab tabpageap", "tab other");
        assertTrue(run("login t4 a4 2", SHOWN, "open", "tab xhai_lingee").contains("tabap activeTab tabpageap"));
        assertTrue(run("login t4 a4 2", SHOWN, "open").contains("tabap activeTab xhai_lingee"));
    }

    /**
     * t5a has no mcp_hostprop, t5b's has no host_instance_id, and t5c's cannot be parsed. All
     * three show panel xhflexpanelap55 with textType 2.
     */
    @Test
    public void withoutATenantIdTheTipsShowTextType2() throws Exception {
        System.setProperty("t5b_mcp_hostprop", "{\"other\":1}");
        System.setProperty("t5c_mcp_hostprop", "{bad");
        for (String tenant : new String[]{"t5a", "t5b", "t5c"}) {
            String out = run("login " + tenant + " a5 2", SHOWN, "open");
            assertTrue(out.contains("setVisible true [xhflexpanelap55]") && out.contains("\"textType\":2"));
            // Comparing booleans checks both ways: only t5c logs the parse error. Log.error prints
            // the message followed by the exception's message, so the check matches the beginning
            // of that line.
            assertEquals("t5c".equals(tenant), out.contains("ERROR XhLingjiAiHomePlugin: tabSelected parse mcp_hostprop error"));
        }
    }

    /**
     * Both users see the unsigned tips of text type 1. Only user 1 gets the activation button and
     * is reported as administrator.
     */
    @Test
    public void unsignedTipsOfferActivationToTheAdministratorOnly() throws Exception {
        hostInstance("t6");
        String user = run("login t6 a6 2", SHOWN, "open");
        assertTrue(user.contains("\"textType\":1") && user.contains("\"showActivatedBtn\":false") && user.contains("\"isAdminstrator\":false"));
        String admin = run("login t6 a6 1", SHOWN, "open");
        assertTrue(admin.contains("\"textType\":1") && admin.contains("\"showActivatedBtn\":true") && admin.contains("\"isAdminstrator\":true"));
    }

    /**
     * No tab line is needed in the run for user 77. Opening activates xhai_lingee, and the stub
     * Tab raises a selection for it, which loads the frame.
     */
    @Test
    public void signedTenantLoadsTheSingleSignOnFrameOncePerPage() throws Exception {
        hostInstance("t7");
        sign("t7");
        // Splitting login into at most six parts keeps "Zhang San" whole as the name. In the URL
        // the space is encoded as "+".
        String out = run("login t7 a7 2 zhang Zhang San", SHOWN, "open", "tab xhai_lingee");
        // The code is the account id, an underscore and 64 letters or digits. The language is
        // zh_CN because RequestContext.getLang always returns it.
        Matcher src = Pattern.compile("xhiframelingee setSrc https://app\\.lingee\\.com/auth/erp-sso/landing\\?lingeeTId=L-t7&dataCenterId=a7"
                + "&erpUserId=2&code=(a7_[A-Za-z0-9]{64})&erpTenantId=t7&erpAccountId=a7&erpType=XH&username=zhang&trueName=Zhang\\+San&language=zh_CN").matcher(out);
        assertTrue(out.contains("setVisible true [xhflexpanelap33]") && src.find());
        // The code is a key in the login cache holding the user id. The cache's map is static, so
        // a new LoginCacheService sees it until the entry expires.
        assertEquals("2", new LoginCacheService().get(src.group(1)));
        // Opening selects xhai_lingee once and the tab line selects it again, yet only one setSrc
        // is printed. So the frame loads once per opened page.
        assertEquals(1, count(out, "setSrc"));
        // t7_lingee_sso_url replaces the base of the frame URL. User 77 was never added, because
        // its login line has only four words, so username and trueName are empty.
        System.setProperty("t7_lingee_sso_url", "http://localhost/sso");
        String unknownUser = run("login t7 a7 77", SHOWN, "open");
        assertTrue(unknownUser.contains("setSrc http://localhost/sso?lingeeTId=L-t7&") && unknownUser.contains("&username=&trueName=&"));
    }

    @Test
    public void activateOpensTheSigningFormWhileUnsigned() throws Exception {
        // Unsigned, the administrator's activateLingee shows the privacy_sign form modally, with
        // privacy type 5 and its privacy ids.
        String out = run("login t8 a8 1", SHOWN, "open", "event xhlingee_tips activateLingee");
        assertTrue(out.contains("showForm privacy_sign Modal {\"privacyTypes\":[\"5\"],\"privacyIds\":["));
        sign("t8");
        assertFalse(run("login t8 a8 1", SHOWN, "open", "event xhlingee_tips activateLingee").contains("showForm"));
    }

    /**
     * cancel closes the shown form with null return data. After that, selecting the tab loads no
     * frame and the tips stay at text type 1.
     */
    @Test
    public void signingLoadsTheFrameAndCancellingChangesNothing() throws Exception {
        hostInstance("t9");
        String cancelled = run("login t9 a9 1", SHOWN, "open", "event xhlingee_tips activateLingee", "cancel", "tab xhai_lingee");
        // substring(-1) throws when no showForm line was printed, so a missing form fails the test
        // here.
        String afterCancel = cancelled.substring(cancelled.indexOf("showForm"));
        assertTrue(!afterCancel.contains("setSrc") && afterCancel.contains("\"textType\":1"));
        String signed = run("login t9 a9 1", SHOWN, "open", "event xhlingee_tips activateLingee", "sign");
        String afterSign = signed.substring(signed.indexOf("showForm"));
        assertTrue(afterSign.contains("setVisible true [xhflexpanelap33]") && afterSign.contains("xhiframelingee setSrc "));
    }

    /**
     * Two xhai_lingee activations are expected. One comes from opening, as in the first test, so
     * only one of the two goto events activates the tab. viewManual opens an https link.
     */
    @Test
    public void guideButtonsGoToTheTabUnlessSavedAndOpenTheManual() throws Exception {
        String out = run("login t10 a10 2", SHOWN, "open", "tab tabpageap", "event xh_lingee_center goto",
                "event xh_lingee_center goto", "event xh_lingee_center viewManual");
        assertEquals(2, count(out, "tabap activeTab xhai_lingee"));
        assertTrue(out.contains("openUrl https://"));
    }
}
