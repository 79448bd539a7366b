// Stand-in for Leonids' ParticleSystem (particle renderer): a plain one that draws no particles.
package com.plattysoft.leonids;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

public class ParticleSystem {

    private final int maxParticles;
    private final long timeToLive;

    public ParticleSystem(ViewGroup parentView, int maxParticles, Drawable drawable, long timeToLive) {
        this.maxParticles = maxParticles;
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        return this;
    }

    public ParticleSystem setSpeedByComponentsRange(float speedMinX, float speedMaxX, float speedMinY, float speedMaxY) {
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        return this;
    }

    public ParticleSystem setFadeOut(long milliseconds, Interpolator interpolator) {
        return this;
    }

    /**
     * Only logs; Leonids emits real particles here, shaped by the setters above, which in this
     * stub store nothing.
     */
    public void emitWithGravity(View emitter, int gravity, int particlesPerSecond, int emittingTime) {
        Log.d("ParticleSystem", "emit " + particlesPerSecond + "/s for " + emittingTime + " ms, up to "
                + maxParticles + " living " + timeToLive + " ms");
    }
}
