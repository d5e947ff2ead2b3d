/*
 * Picks a base firmware type from a list: the first entry that StringUtil.isInteger accepts,
 * otherwise a shortest entry, or an empty string for a null or empty list.
 */
package com.jalrivio.firmware.gen4;

import com.jalrivio.firmware.util.StringUtil;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class FirmwareTypeMapper {
    public static String getBaseFirmwareType(List<String> firmwareTypes) {
        if (firmwareTypes == null) {
            return "";
        }

        Optional<String> cpuFirmwareType = firmwareTypes.stream().filter(StringUtil::isInteger).findFirst();
        if (cpuFirmwareType.isPresent()) {
            return cpuFirmwareType.get();
        }

        return firmwareTypes.stream().min(Comparator.comparing(String::length)).orElse("");
    }
}
