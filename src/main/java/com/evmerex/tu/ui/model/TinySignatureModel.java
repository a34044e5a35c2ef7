package com.evmerex.tu.ui.model;

import com.evmerex.tu.shsh.TinySignature;

/**
 * One row of the signature table: the signature and its row number. Two models are equal when
 * their signatures are, whatever their ids.
 */
public class TinySignatureModel {
    private int id;
    private TinySignature signature;

    public TinySignatureModel(int id, TinySignature signature) {
        this.id = id;
        this.signature = signature;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public TinySignature getSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TinySignatureModel)) return false;
        return signature.equals(((TinySignatureModel) o).signature);
    }

    @Override
    public int hashCode() {
        return signature.hashCode();
    }
}
