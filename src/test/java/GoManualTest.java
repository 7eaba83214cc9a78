/*
 * Runs a goManual action on a page that clicks its own button after 1.5 seconds, gives standard
 * input a RETURN after 3 seconds, and expects the printed recording to hold the navigation and the
 * click.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

class GoManualTest {

    @Test
    void goManualRecordsWhatHappensInThePageAsJobActions() throws Exception {
        String settings = Jobs.settings("manual-settings.xml", 1, "");
        String page = Jobs.page("manual.html", "<button id='go' onclick=\"this.textContent = 'done'\">Go</button>"
                + "<script>setTimeout(function () { document.getElementById('go').click(); }, 1500);</script>");
        String job = Jobs.job("manual.xml", settings, "Manual", "",
                "<action type='navigate'>" + page + "</action><action type='goManual' recordTo='console'/>");
        // The user presses RETURN after three seconds, when the page has clicked itself.
        System.setIn(new InputStream() {
            private boolean isAnswered = false;

            @Override
            public int read() {
                // After the one newline every further read reports end of stream.
                if (isAnswered) {
                    return -1;
                }
                try {
                    // The 3 second wait leaves room for the page's 1.5 second click to be recorded
                    // before RETURN is read.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                isAnswered = true;
                return '\n';
            }
        });

        String output = Jobs.run(job);

        assertTrue(output.contains("<action type=\"navigate\">" + page + "</action>"), output);
        assertTrue(output.contains("<action type=\"click\" by=\"xpath\" selector=\"//*[@id=&quot;go&quot;]\"/>"), output);
    }
}
