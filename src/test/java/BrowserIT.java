/*
 * Runs the packaged MIDlet end to end in the headless emulator against a local PageServer serving
 * stubs/pages, and checks the text shown on the current Form. assertShows points the built JAD's
 * Start-Page at the server's free port, writes that to a new JAD and launches it. It then polls
 * the display until the Form's text matches, and stops the server whatever the outcome.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/** Starts the packaged MIDlet from its JAD in the emulator, against the stand-in server. */
public class BrowserIT {

    /** Starts the MIDlet with its start page at path and waits for it to show the text. */
    static void assertShows(String path, String expected) throws Exception {
        HttpServer server = PageServer.start(0, new File("stubs/pages"));
        try {
            File built = new File("target/browser.jad");
            String jad = new String(Files.readAllBytes(built.toPath()), "UTF-8").replaceAll(
                "Start-Page: .*", "Start-Page: http://localhost:" + server.getAddress().getPort() + path);
            // The name comes from the path's hash, so each test writes its own JAD file.
            File copy = new File("target/test" + path.hashCode() + ".jad");
            Files.write(copy.toPath(), jad.getBytes("UTF-8"));
            Headless.main(new String[] {copy.getPath()});
            String text = "";
            // At most 100 polls 100 ms apart, about ten seconds; text keeps the last Form seen, so
            // a failed assertion reports what was shown when time ran out.
            for (int wait = 0; wait < 100 && !text.equals(expected); wait++) {
                Thread.sleep(100);
                Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
                if (current instanceof Form) {
                    Form page = (Form) current;
                    text = "";
                    for (int i = 0; i < page.size(); i++) {
                        // Each item gets a trailing newline, which is why every expected text ends
                        // in one.
                        text += ((StringItem) page.get(i)).getText() + "\n";
                    }
                }
            }
            assertEquals(expected, text);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void showsTheStartPage() throws Exception {
        assertShows("/", "Welcome\nThis page comes from the stand-in server.\nDocs\n");
    }

    @Test
    public void showsTheErrorOfAMissingPage() throws Exception {
        // A missing page ends the load with an error event, and process appends only its message.
        assertShows("/missing.xml", "Not found: /missing.xml\n");
    }
}
