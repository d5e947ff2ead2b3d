/*
 * Runs one flashing session on a bootloader taken from a BslProvider; the constructor casts it to
 * FlashBsl and attaches this object's ProgressTracker, so listeners added here see the session's
 * stages. flash converts the image to data blocks, mass-erases, writes and verifies them, then
 * rewrites and re-verifies the bootloader's first data block before marking progress complete.
 * reboot flushes and closes the port's output stream, then asks the bootloader to reboot; close
 * closes the bootloader.
 */
package com.jalrivio.stm32flash;

import com.fazecast.jSerialComm.SerialPort;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.progress.ProgressListener;
import com.jalrivio.firmware.progress.ProgressTracker;
import com.jalrivio.stm32flash.bsl.BslCommandException;
import com.jalrivio.stm32flash.bsl.BslProvider;
import com.jalrivio.stm32flash.bsl.flash.FlashBsl;
import com.jalrivio.stm32flash.bsl.flash.VerificationException;
import com.jalrivio.stm32flash.firmware.DataBlock;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class FirmwareUpdater implements AutoCloseable {

  private static final Logger log = Logger.getLogger(FirmwareUpdater.class.getName());

  private final BslProvider bslProvider;
  private FlashBsl bsl;

  private ProgressTracker progressTracker = new ProgressTracker();

  public FirmwareUpdater(BslProvider bslProvider) throws IOException, BslCommandException {

    this.bslProvider = bslProvider;
    // Throws ClassCastException if the provider hands back any other bootloader type.
    this.bsl = (FlashBsl) this.bslProvider.getInstance();
    bsl.setProgressTracker(progressTracker);
  }

  @Override
  public void close() throws IOException {
    if (bsl != null) {
      bsl.close();
    }
  }

  public void addProgressListener(ProgressListener listener) {
    progressTracker.addProgressListener(listener);
  }

  public void removeProgressListener(ProgressListener listener) {
    progressTracker.removeProgressListener(listener);
  }

  public double getProgress() {
    return progressTracker.getProgress();
  }

  public void flash(FirmwareImage firmware) throws VerificationException, BslCommandException, IOException {
    flashSection("firmware", firmware);
  }

  public void reboot(final SerialPort port) throws BslCommandException, IOException {

    // Leaving the try closes the stream, so pending bytes are flushed before the reboot command.
    try (final OutputStream out = port.getOutputStream()) {
      out.flush();
    }

    log.info("Rebooting device...");

    bsl.reboot();

    log.info("Rebooted device.");
  }

  private void flashSection(String title, FirmwareImage firmwareImage)
      throws VerificationException, BslCommandException, IOException {
    // A null image gives an empty list, yet the mass erase below still runs.
    List<DataBlock> blocks = convertDataBlocks(firmwareImage);

    progressTracker.addStage(1, "Erasing " + title);

    log.info(String.format("Erasing memory segments for %s...", title));

    bsl.massErase();

    log.info(String.format("Erased memory segments for %s.", title));

    progressTracker.addStage(2, "Flashing " + title);

    log.info(String.format("Flashing %s...", title));

    bsl.write(blocks);

    log.info(String.format("Flashed %s.", title));

    log.info(String.format("Verifying %s...", title));

    bsl.verify(blocks);

    log.info(String.format("Verified %s.", title));
    // Runs only after the whole image has verified, so a failed write or verify throws before this
    // block is rewritten.
    writeFirstBlock();
    progressTracker.complete();
  }

  private List<DataBlock> convertDataBlocks(FirmwareImage firmwareImage) {

    if (firmwareImage == null) {
      return Collections.emptyList();
    }
    StringBuilder builder = new StringBuilder();
    // Joins every firmware element's text in order and reparses the combined text into blocks.
    for (int i = 0; i < firmwareImage.getFirmware().size(); i++) {
      builder.append(firmwareImage.getFirmware().get(i).toString());
    }
    return DataBlock.fromString(builder.toString());
  }

  public void setReadoutProtection(boolean enabled) throws BslCommandException, IOException {
    bsl.setReadOutProtection(enabled);
  }

  private void writeFirstBlock() throws BslCommandException, IOException, VerificationException {
    // The first block is fetched anew for each call, once for the write and once for the verify.
    bsl.write(bsl.getFirstDataBlock());
    bsl.verify(bsl.getFirstDataBlock(), false);
  }
}
