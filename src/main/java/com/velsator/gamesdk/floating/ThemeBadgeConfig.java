/*
 * Immutable value holder set once in the constructor. The colours are kept as raw strings, not
 * parsed.
 */
package com.velsator.gamesdk.floating;

/**
 * 悬浮球角标配置：是否显示、文案、文字颜色与背景色。
 */
public final class ThemeBadgeConfig {
    public final boolean visible;
    public final String text;
    public final String textColor;
    public final String backgroundColor;

    public ThemeBadgeConfig(boolean visible, String text, String textColor, String backgroundColor) {
        this.visible = visible;
        this.text = text;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }
}
