uniform sampler2D texture;

varying vec4 destinationColor;
varying vec2 texCoordOut;

void main() {
    gl_FragColor = texture2D(texture, texCoordOut) * destinationColor;
}
