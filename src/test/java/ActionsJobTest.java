/*
 * Runs one job end to end in headless Chromium against a local form page and checks its assertions
 * report, covering custom tags from the definitions file, a command-line variable, if blocks,
 * onError skip and continue, label filters, iterateElements and executeJS outputs. The report must
 * list exactly five passes and no failure, so every assertion with value false in the job has to
 * be skipped or excluded.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ActionsJobTest {

    @Test
    void browserActionsFlowAndVariablesEndInTheAssertionsReport() throws Exception {
        String settings = Jobs.settings("actions-settings.xml", 1, "");
        // The expected "Hi Hello bob" requires fillIn to type the greeting variable and the who
        // parameter, bob, into the name field, with clearBefore dropping the old value.
        Jobs.definitions("<var key=\"greeting\">Hello</var><fillIn field=\"name\">"
                + "<action type=\"sendKeys\" by=\"id\" selector=\"exp[%field%]\" clearBefore=\"true\">exp[*greeting* %who%]</action></fillIn>"
                + "<checks>\n  <if value=\"exp[%who%]\" equals=\"bob\">\n"
                + "    <action type=\"assertion\" value=\"true\" messageOnTrue=\"if in a block ran\" messageOnFalse=\"-\"/>\n  </if>\n"
                + "  <action type=\"click\" by=\"id\" selector=\"missing\" implicit_wait=\"0\" onError=\"skip:1\"/>\n"
                + "  <action type=\"assertion\" value=\"false\" messageOnTrue=\"-\" messageOnFalse=\"a skipped action in a block ran\"/>\n"
                + "  <action type=\"assertion\" value=\"true\" messageOnTrue=\"the block went on after the skip\" messageOnFalse=\"-\"/>\n"
                + "</checks>");
        String page = Jobs.page("form.html", "<input id='name' value='old'>"
                + "<button id='go' onclick=\"out.textContent = 'Hi ' + document.getElementById('name').value\">Go</button><p id='out'></p>"
                + "<ul id='list'><li class='a'>one</li><li class='b'>two</li><li class='a'>three</li></ul>");
        // The 640x480 viewport is labeled desktop, which decides the if_labeled and if_not_labeled
        // assertions below.
        String job = Jobs.job("actions.xml", settings, "Actions", "<viewport width='640' height='480' labels='desktop'/>",
                "<action type='navigate'>" + page + "</action>"
                + "<fillIn who='exevar[user]'/>"
                + "<checks who='exevar[user]'/>"
                + "<action type='click' by='id' selector='go'/>"
                + "<action type='executeJS' OutputVariable='out'>return document.getElementById('out').textContent</action>"
                + "<if value='exp[%out%]' equals='Hi Hello bob'>"
                + "<action type='assertion' value='true' messageOnTrue='greeted: exp[%out%]' messageOnFalse='-'/></if>"
                + "<if value='exp[%out%]' contains='nobody'>"
                + "<action type='assertion' value='false' messageOnTrue='-' messageOnFalse='an if ran that does not hold'/></if>"
                + "<action type='click' by='id' selector='missing' implicit_wait='0' onError='skip:1'/>"
                + "<action type='assertion' value='false' messageOnTrue='-' messageOnFalse='a skipped action ran'/>"
                + "<action type='click' by='id' selector='missing' implicit_wait='0' onError='continue'/>"
                + "<action type='assertion' value='true' if_labeled='desktop' messageOnTrue='labeled action ran' messageOnFalse='-'/>"
                + "<action type='assertion' value='false' if_not_labeled='desktop' messageOnTrue='-' messageOnFalse='an excluded action ran'/>"
                + "<action type='iterateElements' tag='li'><foreach><action type='executeJS'>arguments[0].textContent += '?'</action></foreach></action>"
                + "<action type='iterateElements' tag='li'><withinContainer by='id' selector='list'/>"
                + "<with><attribute type='class' is='a'/></with>"
                + "<foreach><action type='executeJS'>arguments[0].textContent += '!'</action></foreach></action>"
                + "<action type='executeJS' OutputVariable='list'>return document.getElementById('list').textContent</action>"
                + "<action type='assertion' value='true' messageOnTrue='list: exp[%list%]' messageOnFalse='-'/>");

        // -var[user,bob] supplies exevar[user], which both custom tags receive as who.
        String output = Jobs.run(job, "-var[user,bob]");

        // The five passes are the if in the block, the action after the block's skip, the
        // greeting, the labeled action and the list.
        assertTrue(output.contains("Assertions report: 5 passed, 0 failed."), output);
        assertTrue(output.contains("PASSED: greeted: Hi Hello bob"), output);
        assertTrue(output.contains("PASSED: labeled action ran"), output);
        assertTrue(output.contains("PASSED: if in a block ran"), output);
        assertTrue(output.contains("PASSED: the block went on after the skip"), output);
        // The first iteration appends '?' to all three items, the second appends '!' only to class
        // 'a' items inside the list, so the ul text reads one?!two?three?!.
        assertTrue(output.contains("PASSED: list: one?!two?three?!"), output);
    }
}
