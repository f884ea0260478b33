package cz.i.rzp.signjrf.util;

import cz.i.rzp.signjrf.RZPsign;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;

public class AppStart extends Thread {

    /**
     * Application folder .jrfweb sits under the APPDATA environment variable when it is set,
     * otherwise under the user's home directory.
     */
    public static final File APPHOMEFOLDERFILE =
        new File(
            null == System.getenv("APPDATA")
                ? System.getProperty("user.home")
                : System.getenv("APPDATA"),
          ".jrfweb");
    protected static final File DATAFOLDERFILE = new File(APPHOMEFOLDERFILE, "data");

    protected static final String FNAMELCK = "process.lock";
    protected static final String FNAMEDAT = "process.data";
    protected static final String FNAMELOG = "process.out";
    protected static final String FNAMELOGSTART = "process.start";    
    
    protected static final String PROTOCOL = "czrzpwww://";
    
    /**
     * Held in static fields for the whole run so the lock taken by isRunning stays in place;
     * closing the channel would release it and let another copy think nothing runs.
     */
    private static FileChannel appLockChannel;
    private static FileLock appLock;
    /**
     * True only when the JVM gets the system property ide set to "1"; then output and error stay
     * on the console.
     */
    private static final boolean isIde = "1".equals(System.getProperty("ide"));

    // Zjisti pres zamek souboru, zda uz aplikace bezi
    public static boolean isRunning() {
        if (!DATAFOLDERFILE.exists()) {
            DATAFOLDERFILE.mkdirs();
        }

        // Output goes to process.start until the lock result is known, so a copy that proves to be
        // a duplicate never opens process.out, which the running copy writes to.
        if (!isIde) {
            File log = new File(APPHOMEFOLDERFILE, FNAMELOGSTART);
            try {
                PrintStream ps = new PrintStream(log);
                System.setOut(ps);
                System.setErr(ps);
            } catch (IOException ex) {
                Log.log.error("Nelze presmerovat vystup", ex);
            }
        }
        File appLckF = new File(APPHOMEFOLDERFILE, FNAMELCK);
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(appLckF, "rw");
            appLockChannel = randomAccessFile.getChannel();
            // tryLock does not wait; it returns null when another process holds the lock, and that
            // is read as the application already running.
            appLock = appLockChannel.tryLock();
            if (null == appLock) {
                appLockChannel.close();
                Log.log.info("APP is running");
                return true;
            }

            if (!isIde) {
                File log = new File(APPHOMEFOLDERFILE, FNAMELOG);
                try {
                    PrintStream ps = new PrintStream(log);
                    System.setOut(ps);
                    System.setErr(ps);
                } catch (IOException ex) {
                    Log.log.error("Nelze presmerovat vystup", ex);
                }
            }
            Log.log.info("APP is NOT running");
            return false;
        } catch (IOException ex) {
            Log.log.error("Lock " + appLckF.getAbsolutePath() + " failed.\n", ex);
            return false;
        }
    }

    /**
     * Overwrites process.data. A watcher started by startNotify reacts to the change in the data
     * folder.
     */
    public static void saveArg(String arg) {
        File fileParam = new File(DATAFOLDERFILE, FNAMEDAT);
        try (BufferedWriter out = new BufferedWriter(new FileWriter(fileParam))) {
            out.write(arg);
        } catch (IOException ex) {
            Log.log.error("Chyba pri zapisu do " + fileParam.getAbsolutePath() + ".", ex);
        }
    }
    
    AppStart() throws IOException {
        // The watch service must exist before register uses it; the data folder is registered for
        // modification events only.
        this.watcher = FileSystems.getDefault().newWatchService();
        this.keys = new HashMap<>();        
        this.register(DATAFOLDERFILE.toPath());
        this.watchFileName = FNAMEDAT;
    }
    
    private static AppStart thr = null;    
    
    /**
     * Any earlier watcher is interrupted first, so thr always refers to the newest thread.
     */
    public static void startNotify() throws IOException {
        if (null!=thr) {
            stopNotify();
        }
        thr = new AppStart();
        thr.start();        
    }
    
    /**
     * Interrupting makes the blocking take in run throw InterruptedException, which ends the loop
     * and closes the watch service.
     */
    public static void stopNotify() {
        if (null!=thr) {
            thr.interrupt();
            thr = null;
        }
    }    
    
    private final WatchService watcher;
    private final Map<WatchKey,Path> keys;
    private final String watchFileName;

    private void register(Path dir) throws IOException {
        WatchKey key = dir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
        keys.put(key, dir);
    }    

    @Override public void run() {
        for (;;) {
            WatchKey key;
            try {
                key = watcher.take();
            } catch (InterruptedException x) {
                break;
            }
            Path dir = keys.get(key);
            if (dir == null) {
                System.err.println("WatchKey not recognized!!");
                continue;
            }
            for (WatchEvent<?> event: key.pollEvents()) {
                WatchEvent.Kind kind = event.kind();
                // OVERFLOW means events were lost and carries no file name, so it is skipped.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }
                @SuppressWarnings("unchecked") WatchEvent<Path> ev = (WatchEvent<Path>) event;
                Path name = ev.context();
                Path child = dir.resolve(name);
                System.out.format("%s: %s\n", event.kind().name(), child);   
                // Only changes to process.data are acted on; changes to other files in the data
                // folder are just printed.
                if (watchFileName.equals(name.toString())) {
                    try {
                        File fileParam = new File(dir.toFile(),name.toString());
                        if (fileParam.exists()) {
                            try (BufferedReader br = new BufferedReader(new FileReader(fileParam))) {
                                String line = "";                  
                                while (null!=(line=br.readLine())) {
                                    if (line.toLowerCase().startsWith(PROTOCOL)) {
                                        RZPsign.appRestart(line);
                                    }
                                }
                            }
                            // Deleting after reading keeps the same argument from being handled
                            // again by a later event for this file.
                            fileParam.delete();
                        }
                    } catch (IOException ex) {
            Log.log.error("Chyba cteni parametru - nastavParamsByFileData", ex);
        }                      
                }
            }
            // reset re-arms the key for further events; when the folder is no longer accessible
            // the key is dropped, and with no keys left the thread ends.
            boolean valid = key.reset();
            if (!valid) {
                keys.remove(key);
                if (keys.isEmpty()) {
                    break;
                }
            }
        } //for (;;)   
        
        for (WatchKey key: keys.keySet()) {
            keys.remove(key);
        }        
        try {
            watcher.close();
        } catch (IOException ex) {
            System.err.println("Chyba pri ukoncovani sledovani zmen souboru " + ex.getLocalizedMessage());
        }        
    }        

}
