/*
 * Holds a list of upload results as one object; the list is kept by reference and is null until
 * set.
 */
package com.dalvorio.wwtools.model;

import com.dalvorio.baseapplication.been.account.UploadUserDateResult;

import java.util.List;

public class DataFileColl {
	List<UploadUserDateResult> resultList;

	public List<UploadUserDateResult> getResultList() {
		return resultList;
	}

	public void setResultList(List<UploadUserDateResult> resultList) {
		this.resultList = resultList;
	}
	
}
