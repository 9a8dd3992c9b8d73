#version 330
// Placeholder: see-through quads (GlowLayers.SEE_THROUGH_QUADS); the vertex colour as it is.
in vec4 vertexColor;
out vec4 fragColor;
void main() {
    fragColor = vertexColor;
}
