package com.google.android.gms.location.places;

/**
 * Stand-in for Play services Places' AutocompleteFilter: the type filter and country the app
 * restricts the autocomplete picker to. PlaceAutocomplete.IntentBuilder writes them into the
 * request Intent.
 */
public final class AutocompleteFilter {
    private final int typeFilter;
    private final String country;

    AutocompleteFilter(int typeFilter, String country) {
        this.typeFilter = typeFilter;
        this.country = country;
    }

    public int getTypeFilter() {
        return typeFilter;
    }

    /**
     * Stand-in only (the real class keeps it private): the country code set with setCountry.
     */
    public String getCountry() {
        return country;
    }

    public static final class Builder {
        private int typeFilter = 0;
        private String country;

        public Builder() {
        }

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter, country);
        }
    }
}
