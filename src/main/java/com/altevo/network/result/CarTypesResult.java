/*
 * Reply wrapper that adds the list of car types to the fields that SimpleResult carries.
 */
package com.altevo.network.result;

import java.util.List;

/**
 * Reply of carTypes.
 */
public class CarTypesResult extends SimpleResult {

    private List<InnerCarType> data;

    public List<InnerCarType> getData() {
        return data;
    }
}
