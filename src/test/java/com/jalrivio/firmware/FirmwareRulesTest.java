/*
 * Pins down the firmware rules with small hand-made values: how version strings parse, order and
 * step, which update priority an installed version gets, which instruments an image fits, how
 * descriptions parse from loose JSON, how TI-TXT splits into blocks and how nested progress stages
 * add up. IMAGE is one Gen4 image shared by the priority and compatibility checks.
 */
package com.jalrivio.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.firmware.content.FirmwareContentRange;
import com.jalrivio.firmware.content.LegacyFirmwareContentDescription;
import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.data.DataBlockParser;
import com.jalrivio.firmware.description.FirmwareDescriptionParser;
import com.jalrivio.firmware.description.Gen4FirmwareDescription;
import com.jalrivio.firmware.description.LegacyFirmwareDescription;
import com.jalrivio.firmware.description.LegacyFirmwareTargetDescription;
import com.jalrivio.firmware.gen4.FirmwareTypeMapper;
import com.jalrivio.firmware.gen4.Gen4ImageMetadata;
import com.jalrivio.firmware.gen4.Pcba;
import com.jalrivio.firmware.gen4.PcbaString;
import com.jalrivio.firmware.progress.ProgressTracker;
import com.jalrivio.firmware.range.FirmwareRangeDescription;
import com.jalrivio.firmware.range.FirmwareUpdatePriority;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.firmware.version.LegacyFirmwareVersion;
import com.jalrivio.firmware.version.SemanticFirmwareVersion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FirmwareRulesTest {
    private static final FirmwareUpdatePriority CRITICAL = FirmwareUpdatePriority.CRITICAL;
    private static final FirmwareUpdatePriority RECOMMENDED = FirmwareUpdatePriority.RECOMMENDED;
    private static final FirmwareUpdatePriority OPTIONAL = FirmwareUpdatePriority.OPTIONAL;

    private static FirmwareVersion v(String version) {
        return FirmwareVersion.of(version);
    }

    private static FirmwareRangeDescription range(FirmwareUpdatePriority priority, String min, String max) {
        return new FirmwareRangeDescription(priority, v(min), v(max));
    }

    /**
     * Legacy content of type 104 at the given version, with a critical version only when one is
     * passed and every other field null.
     */
    private static LegacyFirmwareContentDescription content(String critical, String version) {
        return new LegacyFirmwareContentDescription(critical == null ? null : v(critical), null, 104, v(version),
                null, null);
    }

    /**
     * Fits type 12 with a bare revision B or with part PN-7 at revision C, and carries a critical
     * range from 1.0.0 to 2.0.0, then an optional one from 2.0.0 to 2.1.0.
     */
    private static final Gen4ImageMetadata IMAGE = new Gen4ImageMetadata("ctd.bin", v("2.1.0"), "12",
            List.of(new PcbaString("B"), new Pcba("PN-7", "C")),
            List.of(range(CRITICAL, "1.0.0", "2.0.0"), range(OPTIONAL, "2.0.0", "2.1.0")));

    @Test
    void versionsParseCompareAndStep() throws Exception {
        assertInstanceOf(LegacyFirmwareVersion.class, v("1.200"));
        assertTrue(v("1X200").isDeveloper());
        // A comma separator and a short minor are both taken: "1,2" reads as 1.200.
        assertEquals(v("1.200"), v("1,2"));
        FirmwareVersion semantic = v("1.2.3-beta+7");
        assertInstanceOf(SemanticFirmwareVersion.class, semantic);
        assertTrue(semantic.isDeveloper());
        assertEquals("7", semantic.getMetadata());
        assertThrows(IllegalArgumentException.class, () -> v("one.two"));

        // A developer build sorts before the release of the same number, and legacy 9.999 sorts
        // before semantic 0.0.1.
        assertTrue(v("1X200").isOlderThan(v("1.200")));
        assertTrue(v("1.2.3-beta").isOlderThan(v("1.2.3")));
        assertTrue(v("9.999").isOlderThan(v("0.0.1")));
        assertTrue(v("0.0.1").isNewerThan(v("9.999")));

        // Stepping carries and keeps the developer mark, so 1.999 goes to 2.000 and 1X999 to
        // 2X000; 0.000 cannot step lower, and truncation turns 1.215 into 1.200.
        assertEquals(v("2.000"), v("1.999").getIncrementedVersion());
        assertEquals(v("2X000"), v("1X999").getIncrementedVersion());
        assertEquals(v("0.000"), v("0.000").getDecrementedVersion());
        assertEquals(v("1.200"), v("1.215").getTruncatedVersion());
        // Stepping up from 1.2.3-beta drops the tag to give 1.2.4, stepping down from 2.0.0 gives
        // 1.0.0, and truncation zeroes the patch.
        assertEquals(v("1.2.4"), v("1.2.3-beta").getIncrementedVersion());
        assertEquals(v("1.0.0"), v("2.0.0").getDecrementedVersion());
        assertEquals(v("1.2.0"), v("1.2.7").getTruncatedVersion());
    }

    @Test
    void updateRangesAndPriorities() throws Exception {
        // With critical 1.100 and release 1.200, everything below 1.100 is critical and 1.100 to
        // 1.199 recommended; without a critical version, 1.215 gets recommended below 1.200 and
        // optional from 1.200 up to itself, while 1.050 gets one optional range.
        assertEquals(List.of(range(CRITICAL, "1.000", "1.099"), range(RECOMMENDED, "1.100", "1.199")),
                FirmwareContentRange.getDefaultList(content("1.100", "1.200")));
        assertEquals(List.of(range(RECOMMENDED, "1.000", "1.199"), range(OPTIONAL, "1.200", "1.215")),
                FirmwareContentRange.getDefaultList(content(null, "1.215")));
        assertEquals(List.of(range(OPTIONAL, "1.000", "1.050")),
                FirmwareContentRange.getDefaultList(content(null, "1.050")));

        // The ranges overlap, and 1.099 gets CRITICAL although the optional range is listed first;
        // 2.000, the top of the optional range, still counts, and 2.001 gets NONE.
        LegacyFirmwareDescription legacy = new LegacyFirmwareDescription(content(null, "1.215"), null, null,
                List.of(range(OPTIONAL, "1.000", "2.000"), range(CRITICAL, "1.000", "1.099")));
        assertEquals(CRITICAL, legacy.getUpdatePriority("104", v("1.099")));
        assertEquals(OPTIONAL, legacy.getUpdatePriority("104", v("2.000")));
        assertEquals(FirmwareUpdatePriority.NONE, legacy.getUpdatePriority("104", v("2.001")));

        // 2.0.0, the top of the critical range and the bottom of the optional one, gives OPTIONAL;
        // 2.1.0, the image's own version, gives NONE.
        assertEquals(CRITICAL, IMAGE.getUpdatePriority(v("1.0.0")));
        assertEquals(OPTIONAL, IMAGE.getUpdatePriority(v("2.0.0")));
        assertEquals(FirmwareUpdatePriority.NONE, IMAGE.getUpdatePriority(v("2.1.0")));
    }

    @Test
    void compatibilityRules() {
        // A target whose type set is empty fits nothing, type 104 included.
        assertFalse(new LegacyFirmwareTargetDescription(null, Set.of(), null, null, null).isCompatible("104"));
        // Empty first and last sets (revisions and serial numbers) set no limit, so serial 99 of
        // type 104 at revision Z fits; a type that is not an int, such as fe2 or one past int
        // range, fits nothing.
        LegacyFirmwareTargetDescription any = new LegacyFirmwareTargetDescription(Set.of(), Set.of(104), null, null,
                Set.of());
        assertTrue(any.isCompatible(99, 104, "Z"));
        assertFalse(any.isCompatible("fe2"));
        assertFalse(any.isCompatible("99999999999", "Z"));
        // Filled sets must each match, so serial 6 or revision B is refused.
        LegacyFirmwareTargetDescription narrow = new LegacyFirmwareTargetDescription(Set.of("A"), Set.of(104), null,
                null, Set.of(5));
        assertTrue(narrow.isCompatible(5, 104, "A"));
        assertFalse(narrow.isCompatible(6, 104, "A"));
        assertFalse(narrow.isCompatible("104", "B"));

        // A null type or revision is not held against the image, but an unlisted part such as PN-9
        // is; revision B fits even with part PN-7, which is listed with C.
        assertTrue(IMAGE.isCompatible("12", null, null));
        assertTrue(IMAGE.isCompatible(null, "C"));
        assertFalse(IMAGE.isCompatible("12", "X"));
        assertTrue(IMAGE.isCompatible("12", "B", "PN-7"));
        assertFalse(IMAGE.isCompatible("12", null, "PN-9"));
        assertFalse(IMAGE.isCompatible("13"));

        // From fe2, 12 and 7 the base type is 12, from abcd and xy it is xy, and from null it is
        // the empty string.
        assertEquals("12", FirmwareTypeMapper.getBaseFirmwareType(List.of("fe2", "12", "7")));
        assertEquals("xy", FirmwareTypeMapper.getBaseFirmwareType(List.of("abcd", "xy")));
        assertEquals("", FirmwareTypeMapper.getBaseFirmwareType(null));

        LegacyFirmwareContentDescription fe = new LegacyFirmwareContentDescription(null, null, 0, v("1.000"), null,
                "ctd");
        // isFeFw holds for type 0 with ctd as the last field, not for plain type 104 content.
        assertTrue(new LegacyFirmwareDescription(fe, null, null, null).isFeFw());
        assertFalse(new LegacyFirmwareDescription(content(null, "1.000"), null, null, null).isFeFw());
    }

    @Test
    void equalityComparesContentsNotHashes() {
        // Each pair differs but hashes alike.
        assertNotEquals(new LegacyFirmwareTargetDescription(null, Set.of(1, 4), null, null, null),
                new LegacyFirmwareTargetDescription(null, Set.of(2, 3), null, null, null));
        assertNotEquals(range(OPTIONAL, "1.0.0", "2.0.1"), range(OPTIONAL, "1.0.31", "2.0.0"));
        // "Aa" and "BB" share the String hash 2112, so equals must compare the text itself.
        assertNotEquals(new PcbaString("Aa"), new PcbaString("BB"));
    }

    @Test
    void descriptionsParse() throws Exception {
        Gen4FirmwareDescription gen4 = assertInstanceOf(Gen4FirmwareDescription.class, FirmwareDescriptionParser
                .parse(Files.readString(Path.of("src/test/resources/firmware/gen4.rbrfw4/meta.json"))));
        assertEquals(List.of(new PcbaString("B"), new Pcba("PN-7", "C")), gen4.getImages().get(0).getPcbas());

        String camel = "{\"content\":{\"fwType\":12,\"version\":2X005,\"releaseDate\":\"20240102\","
                + "\"criticalVersion\":\"1.050\"},\"targets\":[{\"fwTypes\":[12],\"serialNumbers\":[7]}],"
                + "\"firmwareRanges\":[{\"priority\":\"optional\",\"minVersion\":\"1.000\",\"maxVersion\":\"1.100\"}]}";
        LegacyFirmwareDescription legacy = (LegacyFirmwareDescription) FirmwareDescriptionParser.parse(camel);
        assertEquals(v("2X005"), legacy.getFirmwareVersion());
        assertEquals(LocalDate.of(2024, 1, 2), legacy.getReleaseDate());
        assertTrue(legacy.isCompatible(7, 12, "any"));
        // Keys match in any case; the version is put back after lower-casing because lower-casing
        // would change it.
        assertEquals(legacy, FirmwareDescriptionParser.parse(camel.toLowerCase().replace("2x005", "2X005")));
        // The whole description may also arrive as one JSON string literal with its quotes
        // escaped; the version is quoted first so that it stays a string inside.
        String quoted = "\"" + camel.replace("2X005", "\"2X005\"").replace("\"", "\\\"") + "\"";
        assertEquals(legacy, FirmwareDescriptionParser.parse(quoted));

        // Firmware and bootloader content nest under content, giving types 104 and 105 in that
        // order; with no ranges given, the defaults come from the firmware part.
        LegacyFirmwareDescription both = LegacyFirmwareDescription.fromString("{\"content\":{\"firmware\":"
                + "{\"fwType\":104,\"version\":\"1.215\"},\"bootloader\":{\"fwType\":105,\"version\":\"1.010\"}}}");
        assertEquals(List.of("104", "105"), both.getFirmwareTypes());
        assertEquals(FirmwareContentRange.getDefaultList(both.getFirmwareDescription()), both.getPriorityRanges());

        // Compact, ISO, day-first and month-first dates all read; 15 cannot be a month, so each
        // slash form here has one meaning, and dotted dates are refused.
        for (String date : List.of("20240315", "2024-03-15", "15/03/2024", "03/15/2024")) {
            assertEquals(LocalDate.of(2024, 3, 15), LegacyFirmwareDescription
                    .fromString("{\"content\":{\"version\":\"1.000\",\"releaseDate\":\"" + date + "\"}}")
                    .getReleaseDate());
        }
        assertThrows(FirmwareException.class, () -> LegacyFirmwareDescription
                .fromString("{\"content\":{\"version\":\"1.000\",\"releaseDate\":\"2024.03.15\"}}"));
    }

    @Test
    void tiTextParsesIntoBlocks() {
        // Addresses are hex in either case, data lines run on until the next @, q ends the text,
        // and FF becomes the signed byte -1.
        assertEquals(List.of(new DataBlock(0xc000, new byte[] { 1, 2, 3 }), new DataBlock(0xd000, new byte[] { -1 })),
                DataBlockParser.fromString("@c000\n01 02\n03\n@D000\nFF\nq\n"));
    }

    @Test
    void progressTrackerWeighsNestedStages() {
        ProgressTracker tracker = new ProgressTracker();
        List<String> told = new ArrayList<>();
        tracker.addProgressListener((progress, stage) -> told.add(String.format("%.2f %s", progress,
                stage.orElse("-"))));
        // The child stage is one of root's four steps, split into five: completing 1 gives 1/5 of
        // 1/4 = 0.05, 4 more finish the child at 0.25, and 3 more finish root at 1.0.
        tracker.addStage(4, "root");
        tracker.addStage(5, "child");
        assertEquals(0.05, tracker.complete(1), 1e-9);
        assertEquals(0.25, tracker.complete(4), 1e-9);
        assertEquals(1.0, tracker.complete(3), 1e-9);
        assertEquals(List.of("0.00 -", "0.05 child", "0.25 child", "1.00 root"), told);

        // Completing more steps than the stage has throws, and the refused call counts for
        // nothing, so completing 2 still ends at 1.0.
        tracker.addStage(2);
        assertThrows(IllegalArgumentException.class, () -> tracker.complete(3));
        assertEquals(1.0, tracker.complete(2), 1e-9);
    }
}
