/*
 * Blurs an image on the GPU while keeping edges: the fragment shader averages a cross of samples
 * around each pixel, weighting each one by its offset and by how close its colour is to the centre
 * pixel, then lifts the result through a log curve. One float uniform, blurLevel, sets the sample
 * spacing. The constructor stores it, onInit looks up the uniform's location, and onInitialized
 * sends the stored value. setBlurLevel writes through that location, which onInit fills.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import android.opengl.GLES20;

/**
 * Each output pixel is the weighted sum of taps divided by Z, the sum of the weights, so the
 * gaussian table need not add to one. The RGB result is then mapped by brighter(), which computes
 * log(1 + 0.5c)/log(1.5) per channel. That keeps 0 at 0 and 1 at 1 but lifts 0.5 to about 0.55.
 * Alpha is always written as 1.0.
 */
public class GPUImageBilateralBlurFilter extends GPUImageFilter {

	/**
	 * The two braced blocks unroll the commented-out loops. i starts at -kSize = -6 and steps by
	 * 2, giving seven taps at -6,-4,-2,0,2,4,6: first along x with a step of blurLevel/480, then
	 * along y with a step of blurLevel/640. With blurLevel 1.0 the outermost x tap is 6/480 =
	 * 0.0125 of the texture width away. Each tap weighs gaussian[|i|] times (1 - min(6 × RGB
	 * distance, 1.04)), so weight falls linearly and reaches zero at a colour distance of 1/6. The
	 * centre tap is read in both blocks, adding 0.10 twice. Any added tap must keep |i| at 8 or
	 * less to stay inside gaussian[9].
	 */
	public static final String BILATERAL_FRAGMENT_SHADER3 = "" +
				"precision highp float;\n" +
				"\n" +
				"varying highp vec2 textureCoordinate;\n" +
				"uniform sampler2D inputImageTexture;\n" +
				"uniform highp float blurLevel;\n" +
				"\n" +
				"#define MSIZE 13\n" +
				"\n" +
				"float gaussian[9];\n" +
				"\n" +
				" vec3 brighter(vec3 c) {\n" +
				"   float beta = 1.5;\n" +
				"   float log_beta = log(beta);\n" +
				"   float beta_1 = beta - 1.0;\n" +
				"   return vec3( log(c.r * beta_1 + 1.0), log(c.g * beta_1 + 1.0), log(c.b * beta_1 + 1.0) ) / log_beta;\n" +
				"}\n" +
				"\n" +
				"void main()\n" +
				"{\n" +
				"   highp vec3 c = texture2D(inputImageTexture, textureCoordinate.xy).rgb;\n" +
				"   const int kSize = (MSIZE-1)/2;\n" +
				"   highp vec3 final_colour = vec3(0.0);\n" +
				"\thighp float Z = 0.0;\n" +
				"   highp vec3 cc;\n" +
				"   highp float distanceFromCentralColor;\n" +
				"   highp int distanceFromCentralCoord;\n" +
				"   highp float factor;\n" +
				"   int i = -kSize;\n" +
				"   gaussian[0] = 0.10;\n" +
				"   gaussian[1] = 0.15;\n" +
				"   gaussian[2] = 0.12;\n" +
				"   gaussian[3] = 0.09;\n" +
				"   gaussian[4] = 0.05;\n" +
				"   gaussian[5] = 0.02;\n" +
				"   gaussian[6] = 0.008;\n" +
				"   gaussian[7] = 0.002;\n" +
				"   gaussian[8] = 0.0005;\n" +
				"\n" +
				"\t//for (int i = -kSize; i <= kSize; i += 2)\n" +
				"\t{\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i) * float(blurLevel/480.0), 0.0) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/480.0), 0.0) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/480.0), 0.0) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/480.0), 0.0) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/480.0), 0.0) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/480.0), 0.0) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/480.0), 0.0) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t}\n" +
				"   i = -kSize;\n" +
				"\t//for (int i = -kSize; i <= kSize; i += 2)\n" +
				"\t{\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i) * float(blurLevel/640.0)) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/640.0)) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/640.0)) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/640.0)) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/640.0)) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/640.0)) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/640.0)) ).rgb;\n" +
				"       distanceFromCentralCoord = int(abs(float(i)));\n" +
				"       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
				"       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
				"       Z += factor;\n" +
				"       final_colour += cc * factor;\n" +
				"\t}\n" +
				"   gl_FragColor = vec4(brighter(final_colour/Z), 1.0);\n" +
				"}";

	/**
	 * Last requested blur level, kept here so onInitialized can send it once the program exists.
	 * It scales both tap steps: a value of 0 puts every tap on the centre pixel, so the output
	 * becomes brighter(c).
	 */
	private float mBlurLevel;
	/**
	 * Uniform handle from glGetUniformLocation, filled in onInit and used by setFloat in
	 * setBlurLevel.
	 */
	private int mBlurLevelLocation;

	/**
	 * The default level 1.0 gives steps of 1/480 and 1/640 in texture coordinates per unit of i.
	 */
	public GPUImageBilateralBlurFilter() { this(1.0f); }
	public GPUImageBilateralBlurFilter(float aBlurLevel) {
		// Pairs the pass-through vertex shader with the bilateral fragment shader. The level is
		// only stored here and reaches the GPU in onInitialized.
		super(NO_FILTER_VERTEX_SHADER, BILATERAL_FRAGMENT_SHADER3);
		mBlurLevel = aBlurLevel;
	}

	@Override
	public void onInit() {
		// Base setup runs first so getProgram returns the program whose blurLevel uniform is
		// looked up.
		super.onInit();
		mBlurLevelLocation = GLES20.glGetUniformLocation(getProgram(), "blurLevel");
	}

	@Override
	public void onInitialized() {
		super.onInitialized();
		// Sends the stored level now that mBlurLevelLocation is known, so a value passed to the
		// constructor takes effect.
		setBlurLevel(mBlurLevel);
	}

	/**
	 * Updates both the cached field and the uniform, so a later onInitialized restores the same
	 * value.
	 */
	public void setBlurLevel(float aBlurLevel) {
		mBlurLevel = aBlurLevel;
		setFloat(mBlurLevelLocation, mBlurLevel);
	}

}
