varying vec4 destinationColor;

void main() {
    gl_FragColor = destinationColor;
}
