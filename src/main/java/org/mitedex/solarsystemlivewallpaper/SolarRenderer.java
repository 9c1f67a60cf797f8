/*
 * Draws the wallpaper scene, a skybox, a sun sprite and one planet with its moons, and holds the
 * settings that shape it. When the surface is created, loadPreferences reads the shared
 * preferences and buildScene configures the scene for the chosen planet. A planet id is a numeric
 * string, and per-planet tables turn it into orbit and spin periods, tilt, texture and sun size,
 * with periods scaled by the rotation speed. A planet change, from a double tap or from a stored
 * planet differing from previousPlanetId, sets planetChanged so that rebuildSystem runs a
 * transition instead of updatePlanet.
 */
package org.mitedex.solarsystemlivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.preference.PreferenceManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.mitedex.gl.GlHelper;
import org.mitedex.math.Quaternion;
import org.mitedex.renderer.BaseRenderer;
import org.mitedex.solarsystemlivewallpaper.render.PlanetRenderer;
import org.mitedex.solarsystemlivewallpaper.render.PlanetType;
import org.mitedex.solarsystemlivewallpaper.render.Skybox;
import org.mitedex.solarsystemlivewallpaper.render.SunDirection;
import org.mitedex.solarsystemlivewallpaper.render.TiledSprite;

public class SolarRenderer extends BaseRenderer
{
	private Skybox skybox;
	private PlanetRenderer planet;
	private TiledSprite sunSprite;
	private boolean showSun;
	private boolean showPlanet;
	private boolean showBackground;
	private boolean showMoon;
	private boolean showClouds;
	private String background;
	private int planetIndex;
	private String planetId;
	/**
	 * Holds the planet shown before the latest change. It is null until rememberPlanet or
	 * switchToNextPlanet sets it, and while it is null loadPreferences never reports a change.
	 */
	private String previousPlanetId;
	private SharedPreferences prefs;
	private int rotationSpeed;
	private boolean touchRotate;
	SunDirection sunDirection;
	/**
	 * Volatile, so a write from switchToNextPlanet is visible to onDrawFrame on whichever thread
	 * draws.
	 */
	private volatile boolean planetChanged = false;
	private boolean movingSun;


	public SolarRenderer(Context context)
	{
		super(context);
		showBackground = true;
		touchRotate = true;
		showMoon = false;
		movingSun = false;
	}


	/**
	 * Maps the rotation_speed setting to a factor that multiplies every period: 0 gives 2, 2 gives
	 * 0.5 and any other value gives 1. With setting 0, Earth's spin period of 20000 becomes 40000.
	 */
	private float speedMultiplier(int rotationSpeed)
	{
		float multiplier = 1f;
		switch (rotationSpeed)
		{
			case 0:
				multiplier = 2;
				break;
			case 2:
				multiplier = 0.5f;
				break;
		}
		return multiplier;
	}

	/**
	 * Gives the period passed to setSunMotion. Ids 0 to 7 get 24000 up to 45000 in steps of 3000,
	 * any other number gets 40000, and a non-numeric id makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private long orbitPeriod(String planetId)
	{
		long period = 40000;
		switch (Integer.parseInt(planetId))
		{

			//Mercury
			case 0:
				period = 24000;
				break;

			// Venus
			case 1:
				period = 27000;
				break;

			// Earth
			case 2:
				period = 30000;
				break;

			//Mars
			case 3:
				period = 33000;
				break;

			// Jupiter
			case 4:
				period = 36000;
				break;

			// Saturn
			case 5:
				period = 39000;
				break;

			// Uranus
			case 6:
				period = 42000;
				break;

			// Neptune
			case 7:
				period = 45000;
				break;
		}
		return period;
	}

	/**
	 * Gives the tilt passed to setAxialTilt and switchPlanet; ids outside 0 to 7 get 0.
	 */
	private static float axialTilt(String planetId)
	{
		float axTilt = 0;
		switch (Integer.parseInt(planetId))
		{

			//Mercury
			case 0:
				axTilt = 0f;
				break;

			//Venus
			case 1:
				axTilt = 177.36f;
				break;

			// Earth
			case 2:
				axTilt = 23.4f;
				break;

			//Mars
			case 3:
				axTilt = 25.19f;
				break;

			// Jupiter
			case 4:
				axTilt = 3.13f;
				break;

			// Saturn
			case 5:
				axTilt = 26.73f;
				break;

			// Uranus
 /*
  Uranus is tilted over on its side. Most planets are more or less spinning like a top.
 */
			case 6:
				axTilt = 96.77f;
				break;

			// Neptune
			case 7:
				axTilt = 28.32f;
				break;

		}
		return axTilt;

	}

	/**
	 * Gives the spin period before speed scaling; an unknown id gets 25000, and Uranus (6) is the
	 * only negative entry.
	 */
	private static long rotationPeriod(String planetId)
	{
		long period = 25000;
		switch (Integer.parseInt(planetId))
		{

			//Mercury
			case 0:
				period = 23000;
				break;

			// Venus
			case 1:
				period = 26000;
				break;

			// Earth
			case 2:
				period = 20000;
				break;

			//Mars
			case 3:
				period = 19500;
				break;

			// Jupiter
			case 4:
				period = 15500;
				break;

			// Saturn
			case 5:
				period = 16000;
				break;

			// Uranus
			case 6:
				period = -18000;
				break;

			// Neptune
			case 7:
				period = 18000;
				break;

		}
		return period;

	}

	/**
	 * Only ids 0 and 5 have their own texture; every other id falls back to R.drawable.earth.
	 */
	private int textureFor(String planetId)
	{
		int planetTex = R.drawable.earth;
		switch (Integer.parseInt(planetId))
		{
			case 0:
				planetTex = R.drawable.mercury;
				break;
			case 5:
				planetTex = R.drawable.saturn;
				break;
		}
		return planetTex;
	}

	/**
	 * Sun sprite size shrinks from 2.05 for id 0 to 0.1 for id 7; unknown ids get 1.35.
	 */
	private float sunScale(String planetId)
	{
		float scale = 1.35f;
		switch (Integer.parseInt(planetId))
		{
			case 0:
				scale = 2.05f;
				break;
			case 1:
				scale = 1.8f;
				break;
			case 2:
				scale = 1.5f;
				break;
			case 3:
				scale = 1.0f;
				break;
			case 4:
				scale = 0.8f;
				break;
			case 5:
				scale = 0.6f;
				break;
			case 6:
				scale = 0.15f;
				break;
			case 7:
				scale = 0.1f;
				break;
		}
		return scale;
	}

	/**
	 * The double tap cycles only through 2, 5 and 0: 2 goes to 5, 5 to 0 and 0 back to 2, and any
	 * other id jumps to 2.
	 */
	private static String nextPlanetId(String curPlanetId)
	{
		String nextPlanetId = "2";
		switch (Integer.parseInt(curPlanetId))
		{
			case 0:
				nextPlanetId = "2";
				break;
			case 2:
				nextPlanetId = "5";
				break;
			case 5:
				nextPlanetId = "0";
				break;
		}
		return nextPlanetId;
	}

	private void addMoons()
    {
        float moonRotPeriod, moonStartAngle, moonDistance, moonSize, moonAxTilt;
        int[] moonTexture;
        // Clearing first makes each call replace the satellites rather than add to them, so
        // repeated buildScene calls do not stack moons.
        planet.clearSatellites();
        // Only Earth (2) and Saturn (5) get moons; any other id is left with none.
        switch (Integer.parseInt(planetId)) {
            // Earth
            case 2:
                moonTexture = GlHelper.loadTexture(context, R.drawable.moon);
                moonSize = 0.75f;
                moonDistance = -5.0f;
                // At speed setting 0 this is 25000 * 2 = 50000, cast to long when it is passed on.
                moonRotPeriod = 25000 * speedMultiplier(rotationSpeed);
                moonStartAngle = 0.0f;
                // The moon's tilt is the negative of Earth's 23.4 from axialTilt.
                moonAxTilt = -23.4f;
                planet.addSatelliteWithTilt(moonTexture, moonSize, moonDistance, (long) moonRotPeriod, moonStartAngle, moonAxTilt);
                break;
            // Saturn
            case 5:
                moonTexture = GlHelper.loadTexture(context, R.drawable.titan);
                moonSize = 0.3f;
                moonDistance = -1.75f;
                moonRotPeriod = 17000 * speedMultiplier(rotationSpeed);
                moonStartAngle = 45.0f;
                planet.addSatellite(moonTexture, moonSize, moonDistance, (long) moonRotPeriod, moonStartAngle);

                moonTexture = GlHelper.loadTexture(context, R.drawable.rhea);
                moonSize = 0.15f;
                moonDistance = -1.25f;
                moonRotPeriod = 16500 * speedMultiplier(rotationSpeed);
                moonStartAngle = 69.0f;
                planet.addSatellite(moonTexture, moonSize, moonDistance, (long) moonRotPeriod, moonStartAngle);

                moonTexture = GlHelper.loadTexture(context, R.drawable.iapetus_b2);
                moonSize = 0.1f;
                moonDistance = -2.0f;
                moonRotPeriod = 19000 * speedMultiplier(rotationSpeed);
                moonStartAngle = 10.0f;
                planet.addSatellite(moonTexture, moonSize, moonDistance, (long) moonRotPeriod, moonStartAngle);
                break;
        }
	}


    protected void loadPreferences() {
        // Reset first so that only a difference found below marks a change.
        planetChanged = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        showSun = prefs.getBoolean("show_sun", true);
        showMoon = prefs.getBoolean("show_moon", false);
        planetId = prefs.getString("planet", "2");
        planetIndex = Integer.parseInt(planetId);

        showClouds = prefs.getBoolean("show_clouds", false);
        showPlanet = prefs.getBoolean("show_planet", true);
        rotationSpeed = Integer.parseInt(prefs.getString("rotation_speed", "1"));
        background = prefs.getString("background", "Stars");
        touchRotate = prefs.getBoolean("touch_rotate", true);
        movingSun = prefs.getBoolean("moving_sun", false);

        // On the first load previousPlanetId is null, so no transition runs. After that, a stored
        // planet that differs, for example 2 before and 5 now, sets planetChanged.
        if (previousPlanetId != null) {
            if (!previousPlanetId.equals(planetId)) planetChanged = true;
        }

        // Only Earth and Mars can show clouds
        if ((planetIndex != 2) && (planetIndex != 3)) {
            // The cleared flag is also written back, so the settings screen and later loads agree.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("show_clouds", false);
            editor.commit();
            showClouds = false;
        }
    }

    // Translations that move the rotation pivot to the planet and back
    private float[] pivotTranslation = new float[16];
    private float[] inversePivotTranslation = new float[16];

    /**
     * Does nothing when touch_rotate is off. Each angle is divided by 4 and negated before it
     * becomes radians, so a horizRot of 360 turns into -90 degrees, about -1.571 rad.
     */
    public void rotateView(float horizRot, float vertRot) {
        if (touchRotate) {
            Quaternion horizontalTurn = new Quaternion(0, 1, 0, (float) Math.toRadians(-horizRot / 4));
            Quaternion verticalTurn = new Quaternion(1, 0, 0, (float) Math.toRadians(-vertRot / 4));
            float[] rotationMatrix = verticalTurn.multiply(horizontalTurn).toMatrix();

            // Both fields are reused across calls and translateM works in place, so each is reset
            // to identity first to keep translations from adding up.
            Matrix.setIdentityM(pivotTranslation, 0);
            Matrix.setIdentityM(inversePivotTranslation, 0);

            Matrix.translateM(pivotTranslation, 0, 0, 0, -3);
            Matrix.translateM(inversePivotTranslation, 0, 0, 0, 3);

            // The rotation is wrapped as T(0,0,-3) * R * T(0,0,3), which turns it about the point
            // at z = -3. The clones are needed because Matrix.multiplyMM leaves the result
            // undefined when it overlaps an input.
            Matrix.multiplyMM(rotationMatrix, 0, pivotTranslation, 0, rotationMatrix.clone(), 0);
            Matrix.multiplyMM(rotationMatrix, 0, rotationMatrix.clone(), 0, inversePivotTranslation, 0);

            camera.setRotationMatrix(rotationMatrix);
        }
    }


    protected void buildScene() {
        // A background of "0" turns the skybox off and drops it. Any other value keeps one, built
        // only the first time and given the shared projection and view matrices.
        if (background.equals("0")) {
            showBackground = false;
            skybox = null;
        } else {
            showBackground = true;
            if (skybox == null) {
                skybox =
                        new Skybox(GlHelper.loadTextures(context, new int[]
                                {
                                        R.drawable.stars_front5, R.drawable.stars_right1, R.drawable.stars_back6,
                                        R.drawable.stars_left2,
                                        R.drawable.stars_top3, R.drawable.stars_bottom4
                                }));
                skybox.setProjectionMatrix(projectionMatrix);
                skybox.setViewMatrix(viewMatrix);
            }
        }

        if (sunSprite == null) {
            // The sun sprite is likewise created once; later calls only update its motion and
            // scale.
            sunSprite = new TiledSprite(context, R.drawable.sprite_final_mai_mic, 8, 2).setViewMatrix(viewMatrix).setProjectionMatrix(projectionMatrix);
        }

        // Sun motion and size for the current planet
        sunSprite.setSunMotion(movingSun, (long) (orbitPeriod(planetId) * speedMultiplier(rotationSpeed)));
        sunSprite.setScale(sunScale(planetId));

        // The planet sphere is created only once
        if (planet == null) {
            planet = new PlanetRenderer(0.35f, 32, 24);
            planet.initialize();
            planet.setProjectionMatrix(
                    projectionMatrix);
            planet.setViewMatrix(
                    viewMatrix);
        }

        // The planet gets the same sun period as the sprite; for Earth at speed setting 0 that is
        // 30000 * 2 = 60000.
        planet.setSunMotion(movingSun, (long) (orbitPeriod(planetId) * speedMultiplier(rotationSpeed)));

        // A changed planet runs the transition in rebuildSystem; otherwise updatePlanet reapplies
        // texture, spin, clouds, rings and tilt in place.
        if (planetChanged) rebuildSystem();
        else {
            updatePlanet();
        }

        // if we are suppose to show the moon, and the planet is not in the middle of being changed...
        if ((showMoon) && !(planetChanged)) {
            addMoons();
            planet.setSatellitesVisible(true);
        } else if (!planetChanged) {
            // During a transition the satellite visibility is left as rebuildSystem set it.
            planet.setSatellitesVisible(false);
        }

        camera.setProjectionMatrix(
                projectionMatrix);
        camera.setViewMatrix(
                viewMatrix);
        camera.setFieldOfView(
                30);
        camera.setDistance(
                3);
        // Cleared here so that onDrawFrame does not run rebuildSystem a second time for the same
        // change.
        planetChanged = false;
    }

    /**
     * Starts an animated switch from previousPlanetId to planetId, so previousPlanetId must
     * already be set. The sun direction comes from comparing the ids: 5 to 0 gives AWAY_FROM_SUN,
     * while 2 to 5 or equal ids give TOWARDS_SUN. The sun sprite gets the new size through
     * scaleTo, and Earth and Saturn get transition satellites instead of the ones from addMoons.
     */
    public void rebuildSystem() {
        int previousPlanetIndex = Integer.parseInt(previousPlanetId);
        int thisPlanet = Integer.parseInt(planetId);

        planetIndex = thisPlanet;

        if (previousPlanetIndex > thisPlanet) sunDirection = SunDirection.AWAY_FROM_SUN;
        else sunDirection = SunDirection.TOWARDS_SUN;

        sunSprite.scaleTo(sunScale(planetId));

        // Earth
        if (thisPlanet == 2) {
            planet.addTransitionSatellite(
                    GlHelper.loadTexture(context, R.drawable.moon),
                    0.75f,
                    -5.0f,
                    (long) (25000f * speedMultiplier(rotationSpeed)),
                    3.0f, -23.4f);

            // Earth's ring argument is null, and its cloud texture is loaded only when showClouds
            // is set.
            planet.switchPlanet(
                    (long) (rotationPeriod(planetId) * speedMultiplier(rotationSpeed)), PlanetType.PLANET,
                    axialTilt(planetId), null,
                    showClouds ? (GlHelper.loadTexture(context, R.drawable.earth_clouds)) : null,
                    sunDirection, GlHelper.loadTexture(context, textureFor(planetId)));

        }

        // Saturn
        else if (thisPlanet == 5) {
            planet.switchPlanet(
                    (long) (rotationPeriod(planetId) * speedMultiplier(rotationSpeed)), PlanetType.PLANET,
                    axialTilt(planetId), GlHelper.loadTexture(context, R.drawable.rings_sat), null,
                    sunDirection, GlHelper.loadTexture(context, textureFor(planetId)));

            // Saturn's transition moons differ from those in addMoons. Here Titan has size 0.6 at
            // -3.0 and the third moon 0.05 at -5.0, while addMoons uses 0.3 at -1.75 and 0.1 at
            // -2.0.
            int[] moonTexture = GlHelper.loadTexture(context, R.drawable.titan);
            float moonSize = 0.6f;
            float moonDist = -3.0f;
            float moonRotPeriod = 17000;
            float moonStartAngle = 45.0f;
            planet.addTransitionSatellite(
                    moonTexture,
                    moonSize,
                    moonDist,
                    (long) (moonRotPeriod * speedMultiplier(rotationSpeed)),
                    moonStartAngle, 0f);

            moonTexture = GlHelper.loadTexture(context, R.drawable.rhea);
            moonSize = 0.15f;
            moonDist = -1.25f;
            moonRotPeriod = 16500;
            moonStartAngle = 69.0f;
            planet.addTransitionSatellite(
                    moonTexture,
                    moonSize,
                    moonDist,
                    (long) (moonRotPeriod * speedMultiplier(rotationSpeed)),
                    moonStartAngle, 0f);

            moonTexture = GlHelper.loadTexture(context, R.drawable.iapetus_b2);
            moonSize = 0.05f;
            moonDist = -5.0f;
            moonRotPeriod = 19000;
            moonStartAngle = 10.0f;
            planet.addTransitionSatellite(
                    moonTexture,
                    moonSize,
                    moonDist,
                    (long) (moonRotPeriod * speedMultiplier(rotationSpeed)),
                    moonStartAngle, 0f);
        } else {
            planet.switchPlanet(
                    (long) (rotationPeriod(planetId) * speedMultiplier(rotationSpeed)), PlanetType.PLANET,
                    axialTilt(planetId), null, null, sunDirection,
                    GlHelper.loadTexture(context, textureFor(planetId)));
        }

    }

	public void rememberPlanet() {
		// Called by the engine so that a later loadPreferences can compare the stored planet with
		// this one.
		previousPlanetId = planetId;
	}

	public void onSceneResume() {
	}

	/**
	 * Sets up the current planet in place without a transition. Clouds are loaded only for id 2
	 * with showClouds on, and every other case hides them; rings are set only for id 5.
	 */
	public void updatePlanet() {
		planetChanged = false;
		planet.setType(PlanetType.PLANET);
		planet.setTexture(
				GlHelper.loadTexture(context, textureFor(planetId)));
		planet.setRotationPeriod(
				(long) (rotationPeriod(planetId) * speedMultiplier(rotationSpeed)));
		if ((planetIndex == 2) && (showClouds)) {
			planet.setClouds(
					GlHelper.loadTexture(context, R.drawable.earth_clouds));
		} else {
			planet.setCloudsVisible(
					false);
		}
		if (planetIndex == 5) {
			planet.setRings(GlHelper.loadTexture(context, R.drawable.rings_sat));
		}
		planet.setAxialTilt(
				axialTilt(planetId));
	}


	/**
	 * Ignored until buildScene has created the planet, and while a transition is running. The new
	 * id is committed to the planet preference so that later loads and the settings screen keep
	 * it. planetChanged makes the next onDrawFrame run rebuildSystem.
	 */
	public void switchToNextPlanet()
	{
		if ((planet != null) && (!(planet.isTransitioning())))
		{
			String nextPlanetId = nextPlanetId(planetId);
			previousPlanetId = planetId;
			planetId = nextPlanetId;
			planetChanged = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("planet", planetId);
			editor.commit();
		}
	}


	@Override
	public void onDrawFrame(GL10 gl10)
	{
		// A pending double-tap change is rebuilt on this frame before anything is drawn.
		if (planetChanged)
		{
			rebuildSystem();
			planetChanged = false;
		}

		GLES20.glClearColor(0, 0, 0,
				1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Draws the skybox first, then the sun, then the planet; each is skipped when its show
		// flag is off.
		if (showBackground)
			skybox.draw();
		if (showSun)
			sunSprite.draw();
		if (showPlanet)
			planet.draw();

	}

	/**
	 * Loads the preferences and builds the scene once the surface exists.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig)
	{
		super.onSurfaceCreated(gl10, eglConfig);
		// Preferences must be loaded before buildScene, which reads planetId, background and the
		// flags.
		loadPreferences();
		buildScene();
	}
}
