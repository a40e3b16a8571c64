// Replacement for the unserved html-builder library (HtmlBuilder, used by the news screens):
// builds the <font color> markup that Html.fromHtml reads.
package com.jaredrummler.android.util;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();

    /** Opens a font tag; close() ends it and returns this builder. */
    public Font font() {
        return new Font(this);
    }

    public HtmlBuilder append(String text) {
        html.append(text);
        return this;
    }

    public HtmlBuilder br() {
        html.append("<br>");
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    public static class Font {
        private final HtmlBuilder builder;
        private String color;
        private final StringBuilder text = new StringBuilder();

        Font(HtmlBuilder builder) {
            this.builder = builder;
        }

        public Font color(int color) {
            this.color = String.format("#%06X", 0xFFFFFF & color);
            return this;
        }

        public Font text(String text) {
            this.text.append(android.text.TextUtils.htmlEncode(text));
            return this;
        }

        public HtmlBuilder close() {
            builder.html.append("<font");
            if (color != null) {
                builder.html.append(" color=\"").append(color).append('"');
            }
            builder.html.append('>').append(text).append("</font>");
            return builder;
        }
    }
}
