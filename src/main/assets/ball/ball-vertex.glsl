attribute vec3 a_position;
attribute vec2 a_texCoord0;

uniform mat4 u_projViewMatrix;
uniform mat4 u_transformMatrix;
// The frame in the strip: x offset, y offset, width, height.
uniform vec4 u_frame;

varying vec2 v_texCoord;

void main() {
    v_texCoord = u_frame.xy + a_texCoord0 * u_frame.zw;
    gl_Position = u_projViewMatrix * u_transformMatrix * vec4(a_position, 1.0);
}
