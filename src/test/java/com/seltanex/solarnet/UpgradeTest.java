/*
 * Walks one sign through a series of upgrade decisions. The sign runs on the Ramp unit of a new
 * organization, against one Upgrade record for version 2.9.0 whose flags change between steps.
 * After each change org.checkUnitVersions runs, and the unit's target version and attempt count
 * show what it decided. Without an UpdateInfo record no target is set. With one, the target is set
 * but nothing is sent while the upgrade is only important and automatic upgrades are off, and also
 * while it is neither important nor critical. Important with automatic upgrades on sends a package
 * and reboots the sign. A critical upgrade with automatic upgrades off sends again, and this time
 * a valid package makes the sign come back on 2.9.0. The finally block removes every record and
 * file the test made.
 */
package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltanex.controlcenter.UnitData;
import com.seltanex.formats.STUPackageTest;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.util.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import standin.Sign;

/**
 * The server upgrades a sign (the stand-in on port 1) that runs behind its target when an upgrade
 * on the way is critical, or important and the organization upgrades automatically: it sends the
 * package and reboots the sign, which installs it.
 */
public class UpgradeTest {
	/**
	 * Polls every 50 ms for up to 20 s; the assertion fails with what's description once the
	 * deadline passes.
	 */
	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	@Test
	public void upgradeGoesAsTheRulesAndTheOrganizationSay() throws Exception {
		TestDatabase.start();
		// mkdir must create the folder, so an existing one fails the test instead of being deleted
		// by the cleanup.
		File pkg = new File("upgrades/upgrade_2.8.0_to_2.9.0.stu");
		assertTrue(pkg.getAbsolutePath() + " is in the way", pkg.getParentFile().mkdir());
		// Plain bytes at first; later steps overwrite the file with a real package.
		Files.write(pkg.toPath(), "package".getBytes(StandardCharsets.UTF_8));
		// The sign's folder holds files/etc/solartech, where its serial and secret are read later.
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
			// Hardware revision 2 shows the sign has reported its version data.
			await("the sign's version", () -> mb.isConnected() && mb.getTransientData().hardwareRevision == 2);
			org.checkUnitVersions(); // no "info" record yet
			assertNull(mb.info.targetSoftwareVersion);

			UpdateInfo info = new UpdateInfo();
			info.id = "info";
			// The target version is held in the third slot.
			info.traffix = new String[] { "", "", "2.9.0" };
			SolarNetServer.getMorphiaDS().save(info);
			org.checkUnitVersions(); // important, automatic upgrades off
			assertEquals("2.9.0", mb.info.targetSoftwareVersion);
			assertEquals(0, mb.info.targetSoftwareVersionAttempts);

			// The organization flag is changed in memory, while the upgrade is saved each time so
			// its flags are read back.
			org.automaticUpgrades = true;
			upgrade.important = false;
			SolarNetServer.getMorphiaDS().save(upgrade);
			org.checkUnitVersions(); // neither critical nor important
			assertEquals(0, mb.info.targetSoftwareVersionAttempts);

			upgrade.important = true;
			SolarNetServer.getMorphiaDS().save(upgrade);
			org.checkUnitVersions(); // a package the sign does not install
			// Each package sent adds one attempt; this one reboots the sign.
			assertEquals(1, mb.info.targetSoftwareVersionAttempts);
			await("the reboot", () -> !mb.isConnected());

			CountDownLatch reconnected = new CountDownLatch(1);
			// The latch blocks until the reconnect callback has run.
			mb.immediateReconnectRequested(reconnected::countDown);
			reconnected.await();
			// a valid package for the sign's serial and secret
			STUPackageTest.makePackage(pkg, "2.8.0", "2.9.0", FileUtils.slurp(new File(files, "etc/solartech/serial")).trim(), FileUtils.slurp(new File(files, "etc/solartech/secret")).trim(), null);
			// Critical alone must trigger the upgrade even with automatic upgrades off.
			org.automaticUpgrades = false;
			upgrade.important = false;
			upgrade.critical = true;
			SolarNetServer.getMorphiaDS().save(upgrade);
			org.checkUnitVersions();
			assertEquals(2, mb.info.targetSoftwareVersionAttempts);
			await("the reboot into the package", () -> !mb.isConnected());
			// A no-op callback, because the wait for the new version covers the reconnect.
			mb.immediateReconnectRequested(() -> {});
			await("the new version", () -> "2.9.0".equals(mb.getTransientData().softwareVersion));
		} finally {
			// Cleanup deletes the package before its folder, since delete removes only empty
			// directories.
			mb.setActive(false);
			sign.stop();
			SolarNetServer.getMorphiaDS().delete(upgrade);
			SolarNetServer.getMorphiaDS().delete(UpdateInfo.class, "info");
			pkg.delete();
			pkg.getParentFile().delete();
		}
	}
}
