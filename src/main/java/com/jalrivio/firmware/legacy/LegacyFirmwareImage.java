/*
 * Holds the content of a legacy firmware file (free-text notes, an optional description, and
 * firmware and bootloader data-block lists) and writes it back in the same "---"-separated text
 * layout that LegacyFirmwareImageParser reads. The constructor and getters copy the description
 * and the lists, so callers never share the internal lists with the image.
 */
package com.jalrivio.firmware.legacy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.data.FirmwareData;
import com.jalrivio.firmware.description.LegacyFirmwareDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The <b>LegacyFirmwareImage</b> class represents a legacy firmware image.
 *
 */

public class LegacyFirmwareImage implements FirmwareImage {
	
	private final String notes;
	private final LegacyFirmwareDescription description;
	/**
	 * Neither list is ever null; a null list argument in the constructor leaves the matching list
	 * empty.
	 */
	private final List<DataBlock> firmware = new ArrayList<>();
	private final List<DataBlock> bootloader = new ArrayList<>();
	
	public LegacyFirmwareImage(final String notes, final LegacyFirmwareDescription description, final List<DataBlock> firmware, final List<DataBlock> bootloader) {
		this.notes = notes;
		this.description = (description == null) ? null : new LegacyFirmwareDescription(description);
		Optional.ofNullable(firmware).ifPresent(this.firmware::addAll);
		Optional.ofNullable(bootloader).ifPresent(this.bootloader::addAll);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof LegacyFirmwareImage)) return false;
		final LegacyFirmwareImage other = (LegacyFirmwareImage) obj;
		return bootloader.equals(other.bootloader) && Objects.equals(description, other.description)
				&& firmware.equals(other.firmware) && Objects.equals(notes, other.notes);
	}
	
	@Override
	public List<DataBlock> getBootloader() {
		// List.copyOf gives an unmodifiable snapshot, but the DataBlock objects inside it are
		// shared rather than copied.
		return List.copyOf(this.bootloader);
	}
	
	@Override
	public LegacyFirmwareDescription getDescription() {
		return (this.description == null) ? null : new LegacyFirmwareDescription(this.description);
	}
	
	@Override
	public List<DataBlock> getFirmware() {
		return List.copyOf(this.firmware);
	}
	
	@Override
	public String getNotes() {
		return this.notes;
	}

	@Override
	public int hashCode() {
		return Objects.hash(bootloader, description, firmware, notes);
	}
	
	@Override
	public String toString() {
		final String separator = System.lineSeparator() + "---" + System.lineSeparator();
		final StringBuilder sb = new StringBuilder();
		// Null notes are written as an empty section, which the parser reads back as null.
		sb.append(notes == null ? "" : notes).append(separator);
		
		// A null description still leaves an empty section between two separators, which the
		// parser turns back into null.
		if (description != null) {
			try {
				sb.append(description.toJson());
			} catch (final JsonProcessingException x) {
			}
		}
		
		// An empty block list writes no section at all, so an image with no firmware and no
		// bootloader ends right after the description.
		if (!firmware.isEmpty()) {
			sb.append(separator);
			for (final FirmwareData block : firmware) {
				sb.append(block.toString());
			}
			// Drops one trailing newline left by the last block, so the next separator or the
			// closing "\nq" follows without a blank line in between.
			if (sb.lastIndexOf("\n") == sb.length() - 1) {
				sb.deleteCharAt(sb.length() - 1);
			}
		}
		
		if (!bootloader.isEmpty()) {
			sb.append(separator);
			for (final FirmwareData data : bootloader) {
				sb.append(data.toString());
			}
			if (sb.lastIndexOf("\n") == sb.length() - 1) {
				sb.deleteCharAt(sb.length() - 1);
			}
		}
		
		sb.append("\nq");
		return sb.toString();
	}
}
