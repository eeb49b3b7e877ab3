/*
 * Immutable description of one piece of announcement audio, created through three factories that
 * reject null or blank content. numberAssets turns a NUMBER item into the asset paths to play in
 * order, taking digits from the caller's sound pack and letters from the common pack.
 */
package com.talvatia.pay.saas.voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 一段播报内容：内置音频、按字符拼读的号码，或在线合成的文本。
 */
public final class SpeechItem {

    /**
     * The type decides how content is read: an asset path, characters spoken one by one, or text
     * for online synthesis.
     */
    public enum Type { ASSET, NUMBER, ONLINE }

    public final Type type;
    public final String content;

    private SpeechItem(Type type, String content) {
        // Blank content is rejected at creation, so later stages never get an empty item.
        if (content == null || content.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty speech " + type);
        }
        this.type = type;
        this.content = content;
    }

    /** 内置音频，例如 "soundComm/tran_start.mp3" */
    public static SpeechItem asset(String assetPath) {
        return new SpeechItem(Type.ASSET, assetPath);
    }

    /** 排队号，例如 "A012"，逐字符播报 */
    public static SpeechItem number(String number) {
        return new SpeechItem(Type.NUMBER, number);
    }

    /** 在线合成的文本 */
    public static SpeechItem online(String text) {
        return new SpeechItem(Type.ONLINE, text);
    }

    /**
     * 号码对应的音频：数字取语言包 tran_d.mp3，字母取通用包小写文件；其他字符不支持。
     *
     * @throws IllegalArgumentException 号码含不能播报的字符
     */
    List<String> numberAssets(String soundPack, String commPack) {
        List<String> assets = new ArrayList<>();
        // Trimmed and upper-cased first; Locale.ROOT keeps letters such as i from changing under
        // the default Locale. Example: "a012" with packs P and C gives C/a.mp3, P/tran_0.mp3,
        // P/tran_1.mp3, P/tran_2.mp3.
        for (char c : content.trim().toUpperCase(Locale.ROOT).toCharArray()) {
            if (c >= '0' && c <= '9') {
                assets.add(soundPack + "/tran_" + c + ".mp3");
            } else if (c >= 'A' && c <= 'Z') {
                assets.add(commPack + "/" + Character.toLowerCase(c) + ".mp3");
            } else {
                // One bad character fails the whole call, so "A-12" returns no list at all.
                throw new IllegalArgumentException("Unsupported character in number: " + content);
            }
        }
        return assets;
    }
}
