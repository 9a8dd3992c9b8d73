#version 330
// Placeholder: stage backdrop maelstrom (StageMaelstrom).
in vec2 texCoord0;
out vec4 fragColor;
void main() {
    fragColor = vec4(0.4, 0.2, 0.6, 0.5);
}
