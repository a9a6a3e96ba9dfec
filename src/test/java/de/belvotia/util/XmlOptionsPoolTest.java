/*
 * Checks that XmlOptionsPool reads the options of one named group from an XML file, writes changes
 * back, and copes with a file that does not yet exist. saveAndWait runs the pool's inner
 * SaveThread directly and joins it, so the file is written before the next pool loads it.
 */
package de.belvotia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.Test;

public class XmlOptionsPoolTest {
  // save(File) starts a SaveThread and returns; run that same thread here and join it
  static void saveAndWait(XmlOptionsPool pool, File f) throws InterruptedException {
    Thread t = pool.new SaveThread(f);
    t.start();
    // The join waits at most 5000 ms. If the write took longer, the test would go on and read the
    // old file.
    t.join(5000);
  }

  @Test
  public void savedOptionsReloadAndOtherGroupsStay() throws Exception {
    File f = File.createTempFile("jamconf", ".xml");
    f.deleteOnExit();
    // Two groups, Other and JamInit, both hold SyncHost. This lets the test see that only the
    // chosen group is read and that saving JamInit leaves Other unchanged.
    Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF8");
    w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><OptionsPool>"
      + "<Group Name=\"Other\"><Option Name=\"SyncHost\" Value=\"elsewhere\"/></Group>"
      + "<Group Name=\"JamInit\"><Option Name=\"SyncHost\" Value=\"localhost\"/>"
      + "<Option Name=\"SyncPort\" Value=\"8001\"/></Group></OptionsPool>");
    w.close();

    XmlOptionsPool pool = new XmlOptionsPool(f, "JamInit");
    assertEquals("localhost", pool.getOption("SyncHost"));
    pool.setOption("SyncPort", "8002");
    // The non-ASCII "ä" checks that the encoding survives save and reload.
    pool.setOption("DataDir", "d\u00e4ta/");
    saveAndWait(pool, f);

    XmlOptionsPool again = new XmlOptionsPool(f, "JamInit");
    assertEquals("localhost", again.getOption("SyncHost"));
    assertEquals("8002", again.getOption("SyncPort"));
    assertEquals("d\u00e4ta/", again.getOption("DataDir"));
    assertEquals("elsewhere", new XmlOptionsPool(f, "Other").getOption("SyncHost"));
  }

  @Test
  public void missingFileStartsEmptyAndSaveCreatesIt() throws Exception {
    // Appending ".missing.xml" to a fresh temp file's path gives a path that does not exist yet.
    File f = new File(File.createTempFile("jamconf", ".dir").getPath() + ".missing.xml");
    f.deleteOnExit();
    XmlOptionsPool pool = new XmlOptionsPool(f, "JamInit");
    assertNull(pool.getOption("SyncHost"));
    pool.setOption("SyncHost", "relay");
    saveAndWait(pool, f);
    assertEquals("relay", new XmlOptionsPool(f, "JamInit").getOption("SyncHost"));
  }
}
