/*
 * Callback carrying the InnerCarType that CarTypeDialog's adapter and the dialog pass on.
 */
package com.altevo.listener;

import com.altevo.network.result.InnerCarType;

public interface CarTypeListener {

    void onCarTypeSelected(InnerCarType innerCarType);
}
