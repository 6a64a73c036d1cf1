// Stand-in for Firebase App Indexing's indexable builders (Firebase is not served).
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public class Indexables {
    public static Builder digitalDocumentBuilder() {
        return new Builder("DigitalDocument");
    }

    public static class Builder {
        private final String type;
        private String name;
        private String url;

        Builder(String type) {
            this.type = type;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Here a missing name or url still builds, whereas Firebase's build throws.
         */
        public Indexable build() {
            return new Indexable(type, name, url);
        }
    }
}
