// Stand-in for the Flutter embedding, which is not served: the Flutter engine and the Dart
// sign-in module are not rebuilt here. This host activity shows a plain screen naming the cached
// engine it was asked to run.
package io.flutter.embedding.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class FlutterFragmentActivity extends FragmentActivity {
    private static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";

    public static CachedEngineIntentBuilder withCachedEngine(String cachedEngineId) {
        return new CachedEngineIntentBuilder(cachedEngineId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        // Unlike Flutter, this never checks FlutterEngineCache, so an uncached engine id doesn't
        // throw.
        view.setText("Flutter module: " + getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID));
        setContentView(view);
    }

    public static class CachedEngineIntentBuilder {
        private final String cachedEngineId;

        CachedEngineIntentBuilder(String cachedEngineId) {
            this.cachedEngineId = cachedEngineId;
        }

        public Intent build(Context context) {
            return new Intent(context, FlutterFragmentActivity.class)
                    .putExtra(EXTRA_CACHED_ENGINE_ID, cachedEngineId);
        }
    }
}
