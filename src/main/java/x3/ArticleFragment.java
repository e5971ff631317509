package x3;

import com.zalvitro.androidreader.fragments.BaseWebFragment;

public class ArticleFragment extends BaseWebFragment
{

	public ArticleFragment() {
	}

}
