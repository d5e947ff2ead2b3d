/*
 * Describes which devices a legacy firmware update targets, using sets of PCB versions, firmware
 * type numbers, front-end firmware types, front-end hardware ids and serial numbers, and answers
 * compatibility queries against them. Jackson builds it through the annotated constructor, which
 * copies each supplied set into its own field and leaves a field empty when its argument is null.
 * Getters return fresh copies, so the stored sets keep their contents after construction. Every
 * compatibility query requires a listed firmware type, and PCB version and serial number also
 * match anything when their set is empty. feFwTypes and feHw are not consulted by any
 * compatibility check, only by equality, hashing and text output.
 */
package com.jalrivio.firmware.description;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.firmware.CompatiblyCheck;
import com.jalrivio.firmware.util.StringUtil;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Specifies the target of a firmware update
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LegacyFirmwareTargetDescription implements CompatiblyCheck {

    private final Set<String> pcbs = new HashSet<>();
    private final Set<Integer> fwTypes = new HashSet<>();
    private final Set<String> feFwTypes = new HashSet<>();
    private final Set<Integer> feHw = new HashSet<>();
    private final Set<Integer> serialNumbers = new HashSet<>();

    /**
     * The aliases let Jackson also accept all-lowercase keys, so "fwtypes" and "fwTypes" fill the
     * same set.
     */
    @JsonCreator
    public LegacyFirmwareTargetDescription(@JsonProperty("pcbs") Set<String> pcbs,
            @JsonProperty("fwTypes") @JsonAlias({ "fwtypes" }) Set<Integer> fwTypes,
            @JsonProperty("feFwTypes") @JsonAlias({ "fefwtypes" }) Set<String> feFwTypes,
            @JsonProperty("feHw") @JsonAlias({ "fehw" }) Set<Integer> feHw,
            @JsonProperty("serialNumbers") @JsonAlias({ "serialnumbers" }) Set<Integer> serialNumbers) {

        // addAll copies the elements, so a later change to the caller's set does not reach this
        // object.
        Optional.ofNullable(pcbs).ifPresent(this.pcbs::addAll);
        Optional.ofNullable(fwTypes).ifPresent(this.fwTypes::addAll);
        Optional.ofNullable(feFwTypes).ifPresent(this.feFwTypes::addAll);
        Optional.ofNullable(feHw).ifPresent(this.feHw::addAll);
        Optional.ofNullable(serialNumbers).ifPresent(this.serialNumbers::addAll);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof LegacyFirmwareTargetDescription)) {
            return false;
        } else {
            LegacyFirmwareTargetDescription other = (LegacyFirmwareTargetDescription) obj;
            return feFwTypes.equals(other.feFwTypes) && feHw.equals(other.feHw) && fwTypes.equals(other.fwTypes)
                    && pcbs.equals(other.pcbs) && serialNumbers.equals(other.serialNumbers);
        }
    }

    public Set<String> getFeFwTypes() {
        return new HashSet<>(feFwTypes);
    }

    public Set<Integer> getFeHw() {
        return new HashSet<>(feHw);
    }

    public Set<Integer> getFwTypes() {
        return new HashSet<>(fwTypes);
    }

    public Set<String> getPcbs() {
        return new HashSet<>(pcbs);
    }

    public Set<Integer> getSerialNumbers() {
        return new HashSet<>(serialNumbers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(feFwTypes, feHw, fwTypes, pcbs, serialNumbers);
    }

    /**
     * All three conditions must hold; with fwTypes {3}, pcbs empty and serialNumbers {100}, the
     * call (100, 3, "A") is true but (101, 3, "A") is false.
     */
    @Override
    public boolean isCompatible(int serial, int fwType, String pcbVersion) {
        return isCompatibleFirmwareType(fwType) && isCompatibleSerialNumber(serial)
                && isCompatiblePCBVersion(pcbVersion);
    }

    @Override
    public boolean isCompatible(String fwType) {

        // The integer test runs before parseInt, so a value it rejects gives false instead of
        // reaching the parse.
        if (!StringUtil.isInteger(fwType)) {
            return false;
        }

        return isCompatibleFirmwareType(Integer.parseInt(fwType));
    }

    @Override
    public boolean isCompatible(String fwType, String pcba) {

        if (!StringUtil.isInteger(fwType)) {
            return false;
        }

        return isCompatibleFirmwareType(Integer.parseInt(fwType)) && isCompatiblePCBVersion(pcba);
    }

    /**
     * The part number plays no part in the legacy check; only firmware type and PCB version are
     * tested.
     */
    @Override
    public boolean isCompatible(String fwType, String pcba, String pcbaPartNumber) {
        return isCompatible(fwType, pcba);
    }

    @Override
    public String toString() {
        return String.format(
                "LegacyFirmwareTargetDescription [pcbs=%s, fwTypes=%s, feFwTypes=%s, feHw=%s, serialNumbers=%s]", pcbs,
                fwTypes, feFwTypes, feHw, serialNumbers);
    }

    /**
     * Unlike the other two predicates, an empty fwTypes set matches no type at all.
     */
    private boolean isCompatibleFirmwareType(int type) {
        return !getFwTypes().isEmpty() && getFwTypes().contains(type);
    }

    /**
     * An empty pcbs set accepts every version, a null one included.
     */
    private boolean isCompatiblePCBVersion(String pcbVersion) {
        return getPcbs().isEmpty() || getPcbs().contains(pcbVersion);
    }

    private boolean isCompatibleSerialNumber(int serial) {
        return getSerialNumbers().isEmpty() || getSerialNumbers().contains(serial);
    }
}
