// velverel example: a MIDlet that runs the library's jobs against its server and
// prints what came back. The server's base URL, ending in '/', is the app property
// Velverel-URL (example.jad); README.md starts the stand-in server and runs this.
import javax.microedition.midlet.MIDlet;

import velverel.NetDownload;
import velverel.NetStatistic;
import velverel.NetTransaction;
import velverel.PromoteClient;
import velverel.RecordFile;
import velverel.SharedStore;

public class VelverelExample extends MIDlet implements Runnable {

    private static final String APP_ID = "lucha";

    protected void startApp() {
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void run() {
        String url = getAppProperty("Velverel-URL");
        System.out.println("server " + url + ", user id kept: " + new SharedStore().readInt());

        // statistics: time the session, log an entry, post the log with the settings;
        // the reply carries the user id that the server issued
        NetStatistic stat = new NetStatistic(url);
        long begin = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            stat.updateProgress((int) (System.currentTimeMillis() - begin) + 1);
            sleep(500);
        }
        stat.appendEntry("level", 3);
        System.out.println("statistics due: " + stat.updateState());
        stat.submitSettings(APP_ID, true, false);
        finish(stat);
        int uid = new SharedStore().readInt();
        System.out.println("statistics posted: result " + stat.takeResult() + ", user id kept: " + uid);

        // downloads: a file (the stand-in's record of the posted log) saved to a store,
        // then a package whose files each go to the store of their name
        NetDownload download = new NetDownload(url);
        download.submit("stat" + uid + ".log", false, 0, APP_ID, 1);
        finish(download);
        System.out.println("file stat" + uid + ".log: result " + download.saveTo("statlog")
                           + ", store statlog: " + read("statlog"));
        download.submit("pack", true, 0, APP_ID, 1);
        finish(download);
        System.out.println("package pack: result " + download.takeResult() + ", store intro.txt: "
                           + read("intro.txt") + ", store moves.txt: " + read("moves.txt"));

        // promotions
        PromoteClient promote = new PromoteClient(url);
        promote.submitEntry(APP_ID, "handset", 240, 320, 0, 0, 0, null, 0, false);
        finish(promote);
        System.out.println("promotions: result " + promote.takeResult());
        for (int i = 0; i < promote.getEntryCount(); i++) {
            System.out.println("promotion " + i + ": " + promote.getTitle(i) + " <" + promote.getLink(i) + ">, ad \""
                               + promote.getAdText(i, 0) + "\" with " + promote.getLinkCount(i, 0) + " links");
        }
        notifyDestroyed();
    }

    private static void finish(NetTransaction transaction) {
        while (transaction.getState() < NetTransaction.STATE_DONE) {
            sleep(50);
        }
    }

    private static String read(String store) {
        RecordFile file = new RecordFile();
        if (file.open(null, store, false) != RecordFile.RESULT_OK) {
            return null;
        }
        byte[] data = file.read();
        file.close();
        return new String(data).trim();
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
