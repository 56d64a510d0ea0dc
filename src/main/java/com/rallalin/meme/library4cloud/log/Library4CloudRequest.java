/*
 * Base request holding the device and OS fields that the request subclasses share, with
 * Lombok-generated accessors and toString. copy returns a shallow field-by-field clone, and clone
 * delegates to copy, so both give the same result.
 */
package com.rallalin.meme.library4cloud.log;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * ライブラリのリクエストクラスの元になるクラス。
 */
@ToString
public class Library4CloudRequest implements Cloneable {

    /**
     * OSバージョン。
     */
    @Getter @Setter private String osVersion;

    /**
     * MACアドレス。
     */
    @Getter @Setter private String macAddress;

    /**
     * デバイスUUID。
     */
    @Getter @Setter private String deviceUuid;

    /**
     * デバイスFWバージョン。
     */
    @Getter @Setter private String deviceFwVersion;

    /**
     * デバイスHWバージョン。
     */
    @Getter @Setter private String deviceHwVersion;

    /**
     * リクエストオブジェクトをコピーします。
     *
     * @return コピーした新しいクラス
     * @throws CloneNotSupportedException
     */
    public Library4CloudRequest copy() throws CloneNotSupportedException {
        // Object.clone keeps the runtime class, so copying a subclass such as MemeJsonLogRequest
        // also copies its own fields. It calls super.clone, not this.clone, so copy and clone do
        // not recurse into each other.
        return (Library4CloudRequest) super.clone();
    }

    /**
     * This override makes the protected Object.clone public and routes it through copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
