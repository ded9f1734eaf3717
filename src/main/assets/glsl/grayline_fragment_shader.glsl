varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main() {
    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);
    lowp float gray = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));
    // every third pixel row is darker: gray with thin horizontal lines
    lowp float line = mod(floor(gl_FragCoord.y), 3.0) < 1.0 ? 0.7 : 1.0;
    gl_FragColor = vec4(vec3(gray * line), color.a);
}
