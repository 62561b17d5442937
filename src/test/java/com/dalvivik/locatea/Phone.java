package com.dalvivik.locatea;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

import com.sun.net.httpserver.HttpServer;

import stub.TrackerServer;

/**
 * MicroEmulator's headless phone in this JVM, the stand-in tracking server on 127.0.0.1:80 and
 * :443 (its users: 1234/5678, and 2000/2222 with a message waiting), and a fresh LocateA a test.
 */
public class Phone {

    /** What the tracking server printed, and the emulator's own messages (platform requests). */
    static final StringBuffer SERVER = new StringBuffer();
    static final StringBuffer EMULATOR = new StringBuffer();

    static LocateA __midlet;

    static {
        try {
            Headless.main(new String[]{"--appclassloader", "system", LocateA.class.getName()});
            Logger.addAppender(event -> EMULATOR.append(event.getMessage()).append('\n'));
            Path dir = Files.createTempDirectory("locatea");
            Path users = Files.write(dir.resolve("users.txt"), "1234 5678\n2000 2222 1\n".getBytes());
            TrackerServer tracker = new TrackerServer(users, new PrintStream(new OutputStream() {
                public void write(int b) {
                    SERVER.append((char) (b & 0xFF));
                }
            }, true, "ISO-8859-1"));
            tracker.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
            String keyStore = dir.resolve("tracker.jks").toString();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            new ProcessBuilder(keytool, "-genkeypair", "-keystore", keyStore, "-storetype", "JKS", "-storepass", "locatea", "-keypass", "locatea",
                    "-alias", "tracker", "-keyalg", "RSA", "-dname", "CN=tracker.example", "-ext", "SAN=dns:tracker.example,dns:www.tracker.example")
                    .inheritIO().start().waitFor();
            tracker.listen(TrackerServer.httpsServer(443, keyStore, "locatea"));
            System.setProperty("javax.net.ssl.trustStore", keyStore);
            System.setProperty("javax.net.ssl.trustStorePassword", "locatea");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Ends the last test's LocateA and starts one on an empty record store. */
    static LocateA start() throws Exception {
        return start(true);
    }

    /** Ends the last LocateA and starts another, on an empty record store or the one left. */
    static LocateA start(boolean emptyStore) throws Exception {
        if (__midlet != null) {
            __midlet.destroyApp(true);
        }
        if (emptyStore) {
            // The records go, not the store.
            RecordStore store = RecordStore.openRecordStore("locatea", true);
            for (RecordEnumeration records = store.enumerateRecords(null, null, false); records.hasNextElement();) {
                store.deleteRecord(records.nextRecordId());
            }
        }
        Thread starter = new Thread(() -> {
            __midlet = new LocateA();
            MIDletBridge.setCurrentMIDlet(__midlet);
        });
        starter.start();
        starter.join();
        __midlet.startApp();
        return __midlet;
    }

    /** The command as the user gives it on the screen shown. */
    static void command(Command command) throws InterruptedException {
        MIDletBridge.getMIDletAccess(__midlet).getDisplayAccess().commandAction(command, shown());
    }

    static void key(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess(__midlet).getDisplayAccess().keyPressed(keyCode);
    }

    /** Selects the entry of the list shown, as the select key does. */
    static void select(int index) throws InterruptedException {
        ((List) shown()).setSelectedIndex(index, true);
        command(LocateA.COMMAND_SELECT);
    }

    /** The screen shown once the screen changes asked for so far are done. */
    static Displayable shown() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            // Events run in turn, so the second round also waits for those the first one queued.
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(__midlet).callSerially(done::countDown);
            done.await(10, TimeUnit.SECONDS);
        }
        return Display.getDisplay(__midlet).getCurrent();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Waited in vain for: " + what);
    }
}
