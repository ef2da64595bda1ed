package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Android Maps Extensions' pl.mg6.android.maps.extensions.ClusteringSettings (the
 * release still in the pl.mg6 package): how markers are clustered; here the provider of the
 * marker drawn for a cluster of n markers, which is what the app implements.
 */
public class ClusteringSettings {

	public interface IconDataProvider {
		MarkerOptions getIconData(int markersCount);
	}
}
