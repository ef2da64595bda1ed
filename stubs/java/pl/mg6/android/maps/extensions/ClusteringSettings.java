package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Android Maps Extensions' pl.mg6.android.maps.extensions.ClusteringSettings (the
 * release still in the pl.mg6 package): how markers are clustered, with the provider of the
 * marker drawn for a cluster of n markers.
 */
public class ClusteringSettings {

	public interface IconDataProvider {
		MarkerOptions getIconData(int markersCount);
	}

	private boolean enabled = true;
	private IconDataProvider iconDataProvider;

	public ClusteringSettings enabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public ClusteringSettings iconDataProvider(IconDataProvider provider) {
		this.iconDataProvider = provider;
		return this;
	}

	public IconDataProvider getIconDataProvider() {
		return iconDataProvider;
	}
}
