/*
 * Carries twenty string fields in an LsmpPacket. The constructor sets the header to the byte pair
 * 2 and 1. Most fields are reached through accessors of the same name, but some accessors map to
 * other fields: getSigma and setSigma use the epsilon field, getTau and setTau use zeta, and
 * getEpsilon and setEpsilon use eta. The sigma and tau fields themselves are reached through
 * getSigmaAlt and getTauAlt.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class AuthPacket extends LsmpPacket {
    private String alpha;
    private String beta;
    private String gamma;
    private String delta;
    private String epsilon;
    private String zeta;
    private String eta;
    private String theta;
    private String iota;
    private String sigma;
    private String rho; // greek r
    private String tau;
    private String upsilon;
    private String omicron;
    private String pi;
    private String nu;
    private String xi;
    private String kappa;
    private String lambda; // greek l
    private String mu;

    public AuthPacket() {
        super();

        initHeader((byte) 2, (byte) 1);

        // Only rho, sigma, tau and upsilon start as empty strings, and the other sixteen fields
        // start as null. So right after construction getSigmaAlt returns an empty string while
        // getSigma returns null, because getSigma reads epsilon.
        this.rho = "";
        this.sigma = "";
        this.tau = "";
        this.upsilon = "";
    }

    public final String getAlpha() {
        return this.alpha;
    }

    public final void setAlpha(String alpha) {
        this.alpha = alpha;
    }

    public final String getBeta() {
        return this.beta;
    }

    public final void setBeta(String beta) {
        this.beta = beta;
    }

    public final String getGamma() {
        return this.gamma;
    }

    public final void setGamma(String gamma) {
        this.gamma = gamma;
    }

    /**
     * Reads the epsilon field, not sigma. A value stored with setSigma is not seen by getSigmaAlt.
     */
    public final String getSigma() {
        return this.epsilon;
    }

    public final void setSigma(String epsilon) {
        this.epsilon = epsilon;
    }

    /**
     * Reads the zeta field. The tau field is reached through getTauAlt and setTauAlt.
     */
    public final String getTau() {
        return this.zeta;
    }

    public final void setTau(String zeta) {
        this.zeta = zeta;
    }

    /**
     * Reads the eta field, so getEpsilon and getSigma return two different fields.
     */
    public final String getEpsilon() {
        return this.eta;
    }

    public final void setEpsilon(String eta) {
        this.eta = eta;
    }

    public final String getTheta() {
        return this.theta;
    }

    public final void setTheta(String theta) {
        this.theta = theta;
    }

    public final String getIota() {
        return this.iota;
    }

    public final void setIota(String iota) {
        this.iota = iota;
    }

    /**
     * Reads the sigma field itself, which the constructor presets to an empty string.
     */
    public final String getSigmaAlt() {
        return this.sigma;
    }

    public final void setSigmaAlt(String sigma) {
        this.sigma = sigma;
    }

    public final String getDelta() {
        return this.delta;
    }

    public final void setDelta(String delta) {
        this.delta = delta;
    }

    public final String getRho() {
        return this.rho;
    }

    public final void setRho(String rho) {
        this.rho = rho;
    }

    /**
     * Reads the tau field itself, which the constructor also presets to an empty string.
     */
    public final String getTauAlt() {
        return this.tau;
    }

    public final void setTauAlt(String tau) {
        this.tau = tau;
    }

    public final String getUpsilon() {
        return this.upsilon;
    }

    public final void setUpsilon(String upsilon) {
        this.upsilon = upsilon;
    }

    public final String getOmicron() {
        return this.omicron;
    }

    public final void setOmicron(String omicron) {
        this.omicron = omicron;
    }

    public final String getPi() {
        return this.pi;
    }

    public final void setPi(String pi) {
        this.pi = pi;
    }

    public final String getNu() {
        return this.nu;
    }

    public final void setNu(String nu) {
        this.nu = nu;
    }

    public final String getXi() {
        return this.xi;
    }

    public final void setXi(String xi) {
        this.xi = xi;
    }

    public final String getKappa() {
        return this.kappa;
    }

    public final void setKappa(String kappa) {
        this.kappa = kappa;
    }

    public final String getLambda() {
        return this.lambda;
    }

    public final void setLambda(String lambda) {
        this.lambda = lambda;
    }

    public final String getMu() {
        return this.mu;
    }

    public final void setMu(String mu) {
        this.mu = mu;
    }
}
