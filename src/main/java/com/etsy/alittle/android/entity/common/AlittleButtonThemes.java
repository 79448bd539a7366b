/*
 * Two enums give button colors and styles, each constant carrying a lowercase name string. Each
 * enum's getType matches a string to a constant without regard to case. Null or unknown input
 * falls back to a default constant instead of throwing.
 */
package com.etsy.alittle.android.entity.common;

public class AlittleButtonThemes {

    public enum Color {
        DEFAULT("default"),
        PRIMARY("primary"),
        SECONDARY("secondary"),
        ACTION("action"),
        ERROR("error"),
        WARNING("warning"),
        INFO("info");
        
        private String name;

        private Color(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Example: "Primary" returns PRIMARY, while null or "blue" returns DEFAULT.
         */
        public static Color getType(String name) {
            if (name != null) {
                for (Color c: Color.values()) {
                    if (name.equalsIgnoreCase(c.name)) {
                        return c;
                    }
                }
            }

            return DEFAULT;
        }
    }
    
    public enum Style {
        FULL("full"),
        HOLLOW("hollow");

        private String name;

        private Style(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
        
        public static Style getType(String name) {
            if (name != null) {
                for (Style s: Style.values()) {
                    if (name.equalsIgnoreCase(s.name)) {
                        return s;
                    }
                }
            }

            // An unmatched style falls back to HOLLOW, the last constant, whereas Color falls back
            // to its first constant.
            return HOLLOW;            
        }
    }
}
