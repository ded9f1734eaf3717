varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform int colorMode;
uniform highp float offset;

void main() {
    // eight horizontal bands, shifted by offset alternately right and left
    highp float side = fract(textureCoordinate.y * 4.0) < 0.5 ? 1.0 : -1.0;
    highp vec2 d = vec2(offset * side, 0.0);
    lowp vec4 a = texture2D(inputImageTexture, clamp(textureCoordinate + d, 0.0, 1.0));
    lowp vec4 b = texture2D(inputImageTexture, clamp(textureCoordinate - d, 0.0, 1.0));
    lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);
    if (colorMode == 1) {
        gl_FragColor = vec4(a.r, c.g, b.b, 1.0);
    } else if (colorMode == 3) {
        gl_FragColor = vec4(c.r, a.g, b.b, 1.0);
    } else {
        gl_FragColor = vec4(a.r, b.g, c.b, 1.0);
    }
}
