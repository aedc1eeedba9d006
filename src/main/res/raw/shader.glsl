// vertex
attribute vec2 aPosition;
attribute vec2 aTexCoord;
uniform mat3 uOrientation;
varying vec2 vTexCoord;
varying vec2 vPosition;
void main() {
    vPosition = aTexCoord;
    vTexCoord = (uOrientation * vec3(aTexCoord, 1.0)).xy;
    gl_Position = vec4(aPosition, 0.0, 1.0);
}
// fragment
precision mediump float;
uniform sampler2D uTexture;
uniform vec2 uTexel;
uniform float uSharpness;
uniform mat4 uBeautifier;
uniform vec4 uBeautifierOffset;
uniform mat4 uEffect;
uniform vec4 uEffectOffset;
uniform mat4 uCircle;
uniform vec4 uCircleOffset;
uniform vec4 uBounding;
varying vec2 vTexCoord;
varying vec2 vPosition;
void main() {
    vec4 c = texture2D(uTexture, vTexCoord);
    if (uSharpness > 0.0) {
        vec4 around = (texture2D(uTexture, vTexCoord + vec2(uTexel.x, 0.0)) + texture2D(uTexture, vTexCoord - vec2(uTexel.x, 0.0))
                + texture2D(uTexture, vTexCoord + vec2(0.0, uTexel.y)) + texture2D(uTexture, vTexCoord - vec2(0.0, uTexel.y))) / 4.0;
        c = clamp(c + uSharpness * (c - around), 0.0, 1.0);
    }
    c.a = 1.0;
    c = clamp(uBeautifier * c + uBeautifierOffset, 0.0, 1.0);
    c.a = 1.0;
    c = clamp(uEffect * c + uEffectOffset, 0.0, 1.0);
    c.a = 1.0;
    float d = distance(vPosition, uBounding.xy);
    if (uBounding.z > 0.0 && d > uBounding.z) {
        c = clamp(uCircle * c + uCircleOffset, 0.0, 1.0);
    }
    c.rgb = mix(c.rgb, vec3(1.0), uBounding.w * 0.5 * (1.0 - step(0.01, abs(d - uBounding.z))));
    gl_FragColor = vec4(c.rgb, 1.0);
}
