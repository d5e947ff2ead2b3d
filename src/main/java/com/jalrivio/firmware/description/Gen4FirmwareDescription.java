/*
 * Holds a GEN4 description as one metadata block plus a list of images, and answers each query by
 * streaming over those images. Jackson builds it through the annotated constructor, and toJson
 * writes it back with a plain ObjectMapper. The base firmware type is picked by FirmwareTypeMapper
 * from the list of image types. The version is then looked up in the image-version map under that
 * base type, so these three methods depend on each other in that order.
 */
package com.jalrivio.firmware.description;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.firmware.gen4.FirmwareTypeMapper;
import com.jalrivio.firmware.gen4.Gen4ImageMetadata;
import com.jalrivio.firmware.gen4.Gen4Metadata;
import com.jalrivio.firmware.range.FirmwareUpdatePriority;
import com.jalrivio.firmware.version.FirmwareVersion;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class Gen4FirmwareDescription implements FirmwareDescription {
	private static final Logger			LOG		= Logger.getLogger(Gen4FirmwareDescription.class);
	private static final ObjectMapper	MAPPER	= new ObjectMapper();

	private final Gen4Metadata			metadata;
	private final List<Gen4ImageMetadata>	images;

	/**
	 * required = true makes Jackson reject JSON lacking either key, and requireNonNull also
	 * rejects an explicit null, so every instance has both parts.
	 */
	@JsonCreator
	public Gen4FirmwareDescription(
			@JsonProperty(value = "metadata", required = true) Gen4Metadata metadata,
			@JsonProperty(value = "images", required = true) List<Gen4ImageMetadata> images) {
		this.metadata = Objects.requireNonNull(metadata, "metadata must not be null");
		this.images = Objects.requireNonNull(images, "images must not be null");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof Gen4FirmwareDescription == false)
			return false;
		final Gen4FirmwareDescription other = (Gen4FirmwareDescription) obj;
		// Image lists compare in order, so the same images in a different order are not equal.
		return images.equals(other.images) && metadata.equals(other.metadata);
	}

	@Override
	public String getFirmwareType() {
		return FirmwareTypeMapper.getBaseFirmwareType(getFirmwareTypes());
	}

	@Override
	public FirmwareVersion getFirmwareVersion() {
		// Returns null when no image carries the base type or its version text is blank.
		final String versionStr = getImageVersions().get(getFirmwareType());
		if (versionStr == null || versionStr.trim().isEmpty())
			return null;
		return FirmwareVersion.of(versionStr);
	}

	@Override
	public List<String> getFirmwareTypes() {
		// Keeps image order and duplicates, and skips only images whose type is null.
		return images.stream()
				.map(Gen4ImageMetadata::getFwType)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	public List<Gen4ImageMetadata> getImages() {
		// Returns a copy, so callers cannot change the images this object scans.
		return List.copyOf(images);
	}

	@Override
	public Map<String, String> getImageVersions() {
		// When two images share a type, the merge function keeps the first one's version. For
		// example, images typed "A" with versions v1 then v2 give {"A": v1}.
		return images.stream()
				.collect(Collectors.toMap(
						Gen4ImageMetadata::getFwType,
						image -> image.getVersion().toString(),
						(existing, replacement) -> existing));
	}

	public Gen4Metadata getMetadata() {
		return metadata;
	}

	@Override
	public LocalDate getReleaseDate() {
		return metadata.getReleaseDate();
	}

	@Override
	public FirmwareUpdatePriority getUpdatePriority(String fwType, FirmwareVersion currVer) {
		// Only images compatible with fwType take part. The result is the priority with the
		// smallest getPriority value, so values 1 and 3 yield the 1. With no compatible image the
		// result is NONE.
		return images.stream()
				.filter(image -> image.isCompatible(fwType))
				.map(image -> image.getUpdatePriority(currVer))
				.min(Comparator.comparing(FirmwareUpdatePriority::getPriority)).orElse(FirmwareUpdatePriority.NONE);
	}

	@Override
	public int hashCode() {
		return Objects.hash(images, metadata);
	}

	@Override
	public boolean hasPcbaTargets() {
		// An image counts once any of its PCBAs has a non-blank part number or revision; entries
		// blank in both are ignored.
		return images.stream()
				.map(Gen4ImageMetadata::getPcbas)
				.flatMap(Collection::stream)
				.anyMatch(pcba -> !pcba.getPartNumber().isBlank() || !pcba.getRevision().isBlank());
	}

	@Override
	public boolean isCompatible(int serial, int fwType, String pcba) {
		// serial is not used, and the integer type is compared as its decimal string, e.g. 12
		// -> "12".
		return isCompatible(Integer.toString(fwType), pcba);
	}

	@Override
	public boolean isCompatible(String fwType) {
		// True as soon as one image accepts the type; an empty image list gives false.
		return images.stream().anyMatch(image -> image.isCompatible(fwType));
	}

	@Override
	public boolean isCompatible(String fwType, String pcbaRevision) {
		return images.stream().anyMatch(image -> image.isCompatible(fwType, pcbaRevision));
	}

	@Override
	public boolean isCompatible(String fwType, String pcbaRevision, String partNumber) {
		return images.stream().anyMatch(image -> image.isCompatible(fwType, pcbaRevision, partNumber));
	}

	@Override
	public String toJson() throws JsonProcessingException {
		// Written through the shared plain mapper, which reads this object's getters.
		return MAPPER.writeValueAsString(this);
	}

	@Override
	public String toString() {
		return String.format("Gen4Firmware [metadata=%s, images=%s]", metadata, images);
	}
}
