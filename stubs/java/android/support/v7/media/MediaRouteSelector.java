// Stand-in for mediarouter-v7's MediaRouteSelector (mediarouter-v7 is not served).
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> mControlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = controlCategories;
    }

    public static final class Builder {
        private final List<String> mCategories = new ArrayList<>();

        /**
         * A null category is accepted here, unlike the library, which throws
         * IllegalArgumentException.
         */
        public Builder addControlCategory(String category) {
            if (!mCategories.contains(category)) {
                mCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(mCategories));
        }
    }
}
