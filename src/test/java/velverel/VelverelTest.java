/*
 * Runs the network clients NetStatistic, NetDownload and PromoteClient against a Python HTTP
 * server that the tests start on a free local port. The server serves files from a temporary data
 * folder and promotions from a JSON file, and it writes statistics logs into the same data folder.
 * Before each test a new in-memory record store manager is installed, so stores written by one
 * test, the shared uid included, do not carry into the next. Each transaction runs in the
 * background. The finish helper polls its state, and tests then check result codes, server-side
 * files and record stores.
 */
package velverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

// velverel's jobs against the stand-in server (stubs/netserver), in MicroEmulator's record stores
public class VelverelTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Folders and files inside the class's temporary folder: data is both served and written by
     * the server, and promotions is the list PromoteClient reads.
     */
    private static File data, promotions;
    private static Process server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        data = folder.newFolder("data");
        promotions = folder.newFile("promotions.json");
        int port = freePort();
        // The server gets its port, data folder and promotions file as arguments, and its combined
        // output goes to server.log in the temporary folder.
        server = new ProcessBuilder("python3", "stubs/netserver/server.py", "" + port, data.getPath(), promotions.getPath())
            .redirectErrorStream(true).redirectOutput(folder.newFile("server.log")).start();
        url = "http://127.0.0.1:" + port + "/";
        // The setup retries a connection every 100 ms and rethrows after 101 failed tries, about
        // 10 s, so tests start only once the server accepts.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void newStores() {
        // A fresh MemoryRecordStoreManager empties every store, including SharedStore's uid, for
        // each test.
        new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
    }

    @Test
    public void userIdIsIssuedKeptAndSentBack() throws Exception {
        // 0 means no uid has been issued yet.
        assertEquals(0, new SharedStore().readInt());
        NetStatistic stat = new NetStatistic(url);
        stat.submitSettings("lucha", true, true);
        finish(stat);
        // The first reply issues a uid, which the client keeps in SharedStore.
        int uid = new SharedStore().readInt();
        assertTrue(uid > 0);
        stat.submitSettings("lucha", false, false);
        finish(stat);
        // The second submit sends the kept uid back, so it stays the same and both submits land in
        // the same server log, one line each.
        assertEquals(uid, new SharedStore().readInt());
        assertEquals(2, Files.readAllLines(new File(data, "stat" + uid + ".log").toPath()).size());
    }

    @Test
    public void statisticsLogIsPostedAsKept() throws Exception {
        NetStatistic stat = new NetStatistic(url);
        // With nothing recorded there is nothing to post.
        assertFalse(stat.updateState());
        // The expected csecs of 69 matches the 69 000 ms from the first time to the last.
        int[] times = {1000, 21000, 41000, 61000, 63000, 70000};
        for (int i = 0; i < times.length; i++) stat.updateProgress(times[i]);
        stat.updateState();
        stat.updateState();
        stat.appendEntry("level", 3);
        // The true and false flags appear as music~1 and sound~0 in the posted line.
        stat.submitSettings("lucha", true, false);
        assertEquals(NetTransaction.STATE_DONE, finish(stat));
        assertEquals(NetTransaction.SUCCESS, stat.takeResult());
        String log = new String(Files.readAllBytes(new File(data, "stat" + new SharedStore().readInt() + ".log").toPath()));
        // pid and mobid are 0 and start is any number; the line ends with a single newline.
        assertTrue(log, log.matches("\\|pid~0\\|mobid~0\\|start~\\d+\\|csecs~69\\|level~3\\|music~1\\|sound~0\n"));
        // After a successful post the locally kept log is empty, so a new NetStatistic has nothing
        // to send.
        assertEquals("", stored("user_0_0_1.dat").trim());
        assertFalse(new NetStatistic(url).updateState());
    }

    @Test
    public void fileIsDownloadedIntoAStore() throws Exception {
        // "MGL" at 1 and a '|' before the trailer: the searches for the magic and the uid stay in bounds
        write(new File(data, "hello.txt"), "xMGL|hola|mundo");
        NetDownload download = new NetDownload(url);
        // A single file is requested, since the package flag is false.
        download.submit("hello.txt", false, 0, "lucha", 1);
        assertEquals(NetTransaction.STATE_DONE, finish(download));
        assertEquals(NetTransaction.SUCCESS, download.saveTo("hello"));
        assertEquals("xMGL|hola|mundo", stored("hello"));
        assertEquals("xMGL|hola|mundo", new String(download.updateState()));
        // 15 is the byte count of "xMGL|hola|mundo".
        assertEquals(15, download.getLength());
        // the client reads the trailer from the first "*d|" of the last 16 bytes: here its uid is "b*d"
        write(new File(data, "odd.txt"), "a*d|b");
        download.submit("odd.txt", false, 0, "lucha", 1);
        finish(download);
        // A uid that is not a number makes saving fail with BAD_RESPONSE.
        assertEquals(NetTransaction.BAD_RESPONSE, download.saveTo("odd"));
    }

    @Test
    public void packageFilesAreDownloadedIntoTheirStores() throws Exception {
        File pack = new File(data, "pack");
        pack.mkdir();
        write(new File(pack, "a.txt"), "first");
        write(new File(pack, "b.txt"), "second|");
        NetDownload download = new NetDownload(url);
        // With the package flag true, each file of the folder goes into a store named after that
        // file.
        download.submit("pack", true, 0, "lucha", 1);
        assertEquals(NetTransaction.STATE_DONE, finish(download));
        assertEquals(NetTransaction.SUCCESS, download.takeResult());
        assertEquals("first", stored("a.txt"));
        // The trailing '|' is kept in the stored content.
        assertEquals("second|", stored("b.txt"));
    }

    @Test
    public void cancelledDownloadStoresNothing() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(data, "big.bin"));
        // 1 << 20 zero bytes (1 MiB) make a download long enough to cancel.
        out.write(new byte[1 << 20]);
        out.close();
        NetDownload download = new NetDownload(url);
        download.submit("big.bin", true, 0, "lucha", 1);
        download.cancel();
        // A cancelled transaction still reaches STATE_DONE rather than STATE_ERROR.
        assertEquals(NetTransaction.STATE_DONE, finish(download));
        assertNull(stored("big.bin"));
    }

    @Test
    public void promotionListIsRead() throws Exception {
        // Lucha has no links and Racer has two, so their fields differ.
        write(promotions, "[" + promotion("Lucha", 0) + ", " + promotion("Racer", 2) + "]");
        PromoteClient promote = new PromoteClient(url);
        promote.submitEntry("lucha", "handset", 240, 320, 0, 0, 1, new int[] {7}, 0, true);
        assertEquals(NetTransaction.STATE_DONE, finish(promote));
        assertEquals(2, promote.getEntryCount());
        assertEquals("Racer", promote.getTitle(1));
        assertEquals("http://example.com/Racer", promote.getLink(1));
        assertEquals("Racer2.png", promote.getImage(1, 2));
        assertEquals("get Racer", promote.getAdText(1, 0));
        assertEquals("link1", promote.getLinkName(1, 0, 1));
        // The offset 11 is 10 + 1, as promotion() builds it for link 1.
        assertEquals(11, promote.getLinkOffset(1, 0, 1));
        assertEquals(0, promote.getLinkCount(0, 0));
        assertEquals("0,0,9,9", promote.getShape(0));
        // shapeId is 4 + the link count, so 6 for two links.
        assertEquals(6, promote.getShapeId(1));
    }

    @Test
    public void malformedPromotionListFails() throws Exception {
        // A list with 11 links fails with -20 and keeps no entries.
        write(promotions, "[" + promotion("Lucha", 11) + "]");
        PromoteClient promote = new PromoteClient(url);
        promote.submitEntry("lucha", "handset", 240, 320, 0, 0, 0, null, 0, false);
        assertEquals(NetTransaction.STATE_ERROR, finish(promote));
        assertEquals(-20, promote.takeResult());
        assertEquals(0, promote.getEntryCount());
        // a '~' in the title shifts the fields until a link id is not a number
        write(promotions, "[" + promotion("Lucha~2", 0) + "]");
        promote.submitEntry("lucha", "handset", 240, 320, 0, 0, 0, null, 0, false);
        assertEquals(NetTransaction.STATE_ERROR, finish(promote));
        assertEquals(-20, promote.takeResult());
    }

    @Test
    public void invalidEntryRepliesFail() throws Exception {
        // 424242 is a uid the server did not issue; the client keeps it even though the reply is
        // rejected.
        new SharedStore().writeInt(424242);
        NetStatistic stat = new NetStatistic(url);
        stat.submitSettings("lucha", true, true);
        finish(stat);
        assertEquals(NetTransaction.BAD_RESPONSE, stat.takeResult());
        assertEquals(424242, new SharedStore().readInt());
        NetDownload download = new NetDownload(url);
        download.submit("hello.txt", false, 0, "lucha", 1);
        finish(download);
        assertEquals(NetTransaction.BAD_RESPONSE, download.saveTo("hello"));
        // An empty promotion list is an error with BAD_RESPONSE.
        write(promotions, "[]");
        PromoteClient promote = new PromoteClient(url);
        promote.submitEntry("lucha", "handset", 240, 320, 0, 0, 0, null, 0, false);
        assertEquals(NetTransaction.STATE_ERROR, finish(promote));
        assertEquals(NetTransaction.BAD_RESPONSE, promote.takeResult());
    }

    @Test
    public void httpErrorAndNoServerFail() throws Exception {
        // A path the server lacks gives an HTTP error, reported as -24.
        NetDownload download = new NetDownload(url + "missing/");
        download.submit("hello.txt", false, 0, "lucha", 1);
        assertEquals(NetTransaction.STATE_ERROR, finish(download));
        assertEquals(-24, download.takeResult());
        // A freshly freed port has nothing listening, so the connection fails with ERR_INTERNAL.
        download = new NetDownload("http://127.0.0.1:" + freePort() + "/");
        download.submit("hello.txt", false, 0, "lucha", 1);
        assertEquals(NetTransaction.STATE_ERROR, finish(download));
        assertEquals(NetTransaction.ERR_INTERNAL, download.takeResult());
    }

    private static String promotion(String title, int links) {
        String list = "";
        // Link i is written as ["link" + i, i, 10 + i], so names, ids and offsets can be
        // predicted.
        for (int i = 0; i < links; i++) list += (i > 0 ? ", " : "") + "[\"link" + i + "\", " + i + ", " + (10 + i) + "]";
        return "{\"title\": \"" + title + "\", \"description\": \"about " + title + "\", \"link\": \"http://example.com/" + title
            + "\", \"thumbnail\": \"" + title + ".png\", \"images\": [\"" + title + "0.png\", \"" + title + "1.png\", \""
            + title + "2.png\"], \"adText\": \"get " + title + "\", \"adId\": 3, \"links\": [" + list
            + "], \"shape\": \"0,0,9,9\", \"shapeType\": 1, \"shapeId\": " + (4 + links) + "}";
    }

    private static int finish(NetTransaction transaction) throws InterruptedException {
        // This polls every 10 ms for up to 1000 tries (10 s) and returns the last state even if it
        // has not finished.
        for (int i = 0; i < 1000 && transaction.getState() < NetTransaction.STATE_DONE; i++) Thread.sleep(10);
        return transaction.getState();
    }

    private static String stored(String store) {
        RecordFile file = new RecordFile();
        // null means the store could not be opened, as for the cancelled download.
        if (file.open(null, store, false) != RecordFile.RESULT_OK) return null;
        String text = new String(file.read());
        file.close();
        return text;
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes());
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick a free port, which is read and then released.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
