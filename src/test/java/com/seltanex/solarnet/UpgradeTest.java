package com.seltanex.solarnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltanex.controlcenter.UnitData;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import standin.Sign;

/**
 * The server upgrades a sign (the stand-in on port 1) that runs behind its target when an upgrade
 * on the way is critical, or important and the organization upgrades automatically.
 */
public class UpgradeTest {
	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	@Test
	public void upgradeGoesAsTheRulesAndTheOrganizationSay() throws Exception {
		TestDatabase.start();
		File pkg = new File("upgrades/upgrade_2.8.0_to_2.9.0.stu");
		assertTrue(pkg.getAbsolutePath() + " is in the way", pkg.getParentFile().mkdir());
		Files.write(pkg.toPath(), "package".getBytes(StandardCharsets.UTF_8));
		File folder = Files.createTempDirectory("sign").toFile(), files = new File(folder, "files");
		Sign sign = new Sign("upgrade me", folder);
		sign.start(1);
		Organization org = TestDatabase.organization("Upgraders");
		MsgCreateUnit msg = new MsgCreateUnit();
		msg.organization = org.id.toString();
		msg.name = "Ramp";
		msg.connectionType = UnitData.CONN_TYPE_SECURE;
		msg.connectionAddress = "127.0.0.1";
		msg.password = "upgrade me";
		msg.active = true;
		MessageBoard mb = MessageBoard.createOrModify(msg, false, null);
		Upgrade upgrade = new Upgrade();
		upgrade.tag = "TRAFIX";
		upgrade.version = "2.9.0";
		upgrade.important = true;
		SolarNetServer.getMorphiaDS().save(upgrade);
		try {
			await("the sign's version", () -> mb.isConnected() && mb.getTransientData().hardwareRevision == 2);
			org.checkUnitVersions(); // no "info" record yet
			assertNull(mb.info.targetSoftwareVersion);

			UpdateInfo info = new UpdateInfo();
			info.id = "info";
			info.traffix = new String[] { "", "", "2.9.0" };
			SolarNetServer.getMorphiaDS().save(info);
			org.checkUnitVersions(); // important, automatic upgrades off
			assertEquals("2.9.0", mb.info.targetSoftwareVersion);
			assertEquals(0, mb.info.targetSoftwareVersionAttempts);

			org.automaticUpgrades = true;
			upgrade.important = false;
			SolarNetServer.getMorphiaDS().save(upgrade);
			org.checkUnitVersions(); // neither critical nor important
			assertEquals(0, mb.info.targetSoftwareVersionAttempts);

			upgrade.important = true;
			SolarNetServer.getMorphiaDS().save(upgrade);
			org.checkUnitVersions();
			assertEquals(1, mb.info.targetSoftwareVersionAttempts);
			await("the go command", () -> new File(files, "upgrade.go").length() == 3);
			assertArrayEquals(Files.readAllBytes(pkg.toPath()), Files.readAllBytes(new File(files, "upgrade.stu").toPath()));

			CountDownLatch reconnected = new CountDownLatch(1);
			mb.immediateReconnectRequested(reconnected::countDown);
			reconnected.await();
			Files.deleteIfExists(new File(files, "upgrade.go").toPath());
			org.automaticUpgrades = false;
			upgrade.important = false;
			upgrade.critical = true;
			SolarNetServer.getMorphiaDS().save(upgrade);
			org.checkUnitVersions();
			assertEquals(2, mb.info.targetSoftwareVersionAttempts);
			await("the go command again", () -> new File(files, "upgrade.go").exists());
		} finally {
			mb.setActive(false);
			sign.stop();
			SolarNetServer.getMorphiaDS().delete(upgrade);
			SolarNetServer.getMorphiaDS().delete(UpdateInfo.class, "info");
			pkg.delete();
			pkg.getParentFile().delete();
		}
	}
}
