function SiriWave(amplitude) {
	this.amplitude = amplitude || 1;
}
SiriWave.prototype.setAmplitude = function (amplitude) {
	this.amplitude = amplitude;
};
