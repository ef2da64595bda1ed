package com.melvovio.app.modules.scavengerhunt;

import com.melvovio.app.BaseFragment;

/**
 * The scavenger hunt screen of the larger program. Here only its name is used: its preference
 * file (Around Me shares its first-run flag).
 */
public class ScavengerFragment extends BaseFragment {
}
