attribute vec4 position;
attribute vec4 sourceColor;
attribute vec2 texCoordIn;

uniform mat4 projection;
uniform mat4 modelview;

varying vec4 destinationColor;
varying vec2 texCoordOut;

void main() {
    destinationColor = sourceColor;
    texCoordOut = texCoordIn;
    gl_Position = projection * modelview * position;
}
