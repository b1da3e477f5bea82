package com.welvitro.scm;

public interface IScmLocalCheckout {
}
