/*
 * Loads images through FirmwareImage and checks what each reports: the legacy text fixture, the
 * Gen4 directory fixture, that directory zipped, and inputs that must be refused. Legacy images
 * must read back equal from their own toString, and Gen4 descriptions from their own JSON.
 */
package com.jalrivio.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.description.FirmwareDescriptionParser;
import com.jalrivio.firmware.range.FirmwareUpdatePriority;
import com.jalrivio.firmware.version.FirmwareVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirmwareImageTest {
    /**
     * A legacy file is text in sections split by --- lines: notes, then a JSON description, then
     * TI-TXT data, as the file built in the last test shows; a file with only two sections is
     * refused.
     */
    static final File LEGACY = new File("src/test/resources/firmware/legacy.rbrfw");
    /**
     * A Gen4 image here is a directory; one holding only CHANGES.md and images/ctd.bin is refused
     * for lacking files.
     */
    static final File GEN4 = new File("src/test/resources/firmware/gen4.rbrfw4");

    @Test
    void legacyImageLoadsAndReadsBackFromItsText() throws Exception {
        FirmwareImage image = FirmwareImage.fromFile(LEGACY);

        assertEquals("Version 1.200\nFixes the clock drift.", image.getNotes());
        assertEquals("104", image.getFirmwareType());
        assertEquals(FirmwareVersion.of("1.200"), image.getFirmwareVersion());
        assertEquals(LocalDate.of(2024, 3, 15), image.getReleaseDate());
        assertTrue(image.isCompatible("104", "A"));
        // The three blocks stay apart, in file order: the first ends at 0x8000000 + 0x120 =
        // 0x8000120, leaving 0xE0 bytes before the second, and the third lies in RAM.
        assertEquals(List.of(0x8000000, 0x8000200, 0x20020004),
                image.getFirmware().stream().map(b -> b.getAddress()).toList());
        assertEquals(0x120, image.getFirmware().get(0).getData().length);
        assertEquals(List.of(new DataBlock(0x1fff0000, new byte[] { 1, 2, 3, 4 })), image.getBootloader());

        assertEquals(image, FirmwareImage.fromString(image.toString()));
        // fromString also takes bare TI-TXT with no notes or description, and that image must
        // survive a toString round trip as well.
        FirmwareImage tiText = FirmwareImage.fromString("@8000000\n01 02 03 04\nq");
        assertEquals(tiText, FirmwareImage.fromString(tiText.toString()));
    }

    @Test
    void gen4DirectoryLoadsAndItsDescriptionReadsBack() throws Exception {
        FirmwareImage image = FirmwareImage.fromFile(GEN4);

        assertEquals("# Changes\n\n## 2.1.0\n- Faster sampling.\n", image.getNotes());
        assertEquals("12", image.getFirmwareType());
        assertEquals(FirmwareVersion.of("2.1.0"), image.getFirmwareVersion());
        assertTrue(image.isCompatible("12", "C", "PN-7"));
        assertFalse(image.isCompatible("13"));
        // An instrument of type 12 running 1.5.0 falls in a critical range of the fixture's
        // meta.json.
        assertEquals(FirmwareUpdatePriority.CRITICAL, image.getUpdatePriority("12", FirmwareVersion.of("1.5.0")));

        String json = image.getDescription().toJson();
        // The date must come out with hyphens, as meta.json carries it, for the parser to read an
        // equal description back.
        assertTrue(json.contains("\"releaseDate\":\"2025-06-01\""), json);
        assertEquals(image.getDescription(), FirmwareDescriptionParser.parse(json));
    }

    @Test
    void badInputIsRejected(@TempDir Path dir) throws Exception {
        File text = Files.writeString(dir.resolve("image.txt"), "x").toFile();
        assertTrue(assertThrows(FirmwareException.class, () -> FirmwareImage.fromFile(text)).getMessage()
                .startsWith("Unsupported file extension"));

        File twoSections = Files.writeString(dir.resolve("two.rbrfw"), "notes\n---\n@8000000\n01\n").toFile();
        assertTrue(assertThrows(FirmwareException.class, () -> FirmwareImage.fromFile(twoSections)).getMessage()
                .startsWith("Too few sections"));

        // createDirectories returns the images folder, so CHANGES.md lands beside it and getParent
        // is the image directory, which has no meta.json.
        Path gen4 = Files.createDirectories(dir.resolve("nometa.rbrfw4/images"));
        Files.write(gen4.resolve("ctd.bin"), new byte[] { 1 });
        Files.writeString(gen4.resolveSibling("CHANGES.md"), "notes");
        assertTrue(assertThrows(FirmwareException.class, () -> FirmwareImage.fromFile(gen4.getParent().toFile()))
                .getMessage().endsWith("missing required files"));
    }

    @Test
    void zippedGen4ImageGivesTheFirmwareOfEachType(@TempDir Path dir) throws Exception {
        File zip = dir.resolve("gen4.rbrfw4").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
                var paths = Files.walk(GEN4.toPath())) {
            // Only regular files are packed, with names relative to the image root, so the archive
            // has no directory entries and unpacks to the fixture's layout.
            for (Path path : paths.filter(Files::isRegularFile).toList()) {
                out.putNextEntry(new ZipEntry(GEN4.toPath().relativize(path).toString()));
                out.write(Files.readAllBytes(path));
            }
        }
        FirmwareImage image = FirmwareImage.fromFile(zip);

        // The base type and the name ctd each select one image's bytes; an unknown type gives
        // null.
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, image.getFirmware(image.getFirmwareType()).getData());
        assertArrayEquals("FE01".getBytes(), image.getFirmware("ctd").getData());
        assertNull(image.getFirmware("99"));
    }

    @Test
    void legacyImageWithoutTargetsReadsBack(@TempDir Path dir) throws Exception {
        File file = Files.writeString(dir.resolve("notargets.rbrfw"),
                "notes\n---\n{\"content\":{\"fwType\":12,\"version\":\"1.100\"}}\n---\n@8000000\n01 02 03 04\nq").toFile();
        FirmwareImage image = FirmwareImage.fromFile(file);

        // With no targets listed, the image matches nothing, not even its own type 12.
        assertFalse(image.isCompatible("12"));
        assertEquals(image, FirmwareImage.fromString(image.toString()));
    }
}
