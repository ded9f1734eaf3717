varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform int direction;
uniform int colorMode;
uniform highp float offset;
uniform highp float vDisplacement;
uniform highp float phaseShift;
uniform highp float amplitude;
uniform highp float noiseScale;

void main() {
    highp vec2 uv = vec2(textureCoordinate.x, fract(textureCoordinate.y + vDisplacement));
    // direction 1 shifts along x in a wave over the rows, direction 2 along y over the columns
    highp float across = direction == 2 ? uv.x : uv.y;
    highp float shift = offset + amplitude * noiseScale * sin(across * 50.0 + phaseShift);
    highp vec2 d = direction == 2 ? vec2(0.0, shift) : vec2(shift, 0.0);
    lowp vec4 a = texture2D(inputImageTexture, clamp(uv + d, 0.0, 1.0));
    lowp vec4 b = texture2D(inputImageTexture, clamp(uv - d, 0.0, 1.0));
    lowp vec4 c = texture2D(inputImageTexture, uv);
    if (colorMode == 1) {
        gl_FragColor = vec4(a.r, c.g, b.b, 1.0);
    } else if (colorMode == 3) {
        gl_FragColor = vec4(c.r, a.g, b.b, 1.0);
    } else {
        gl_FragColor = vec4(a.r, b.g, c.b, 1.0);
    }
}
