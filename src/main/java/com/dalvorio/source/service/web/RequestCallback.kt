/*
 * Receives a ReturnData result when an asynchronous service call finishes.
 */
package com.dalvorio.source.service.web

import com.dalvorio.source.service.web.utils.ReturnData

interface RequestCallback {
    fun call(returnData: ReturnData)
}
