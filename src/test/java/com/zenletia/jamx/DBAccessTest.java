package com.zenletia.jamx;

import static org.junit.Assert.assertNull;

import com.zenletia.jpeer.StorageManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The value cache when its store (cachedb, made by DBAccess.main) is missing from the data folder. */
public class DBAccessTest {
	@Test
	public void withoutItsStoreTheCacheKeepsNothingAndFailsNoCaller() throws Exception {
		StorageManager.setDataPath(Files.createTempDirectory("nocache").toFile().getPath() + File.separator);
		DBAccess.saveVirtualField("1:1", "Ahoj");
		assertNull(DBAccess.getVirtualField("1:1"));
	}
}
