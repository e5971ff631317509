/*
 * Web fragment that adds nothing to BaseWebFragment and differs from it only by type.
 */
package com.zalvitro.androidreader.fragments;

public class ArticleFragment extends BaseWebFragment
{

	public ArticleFragment() {
	}

}
