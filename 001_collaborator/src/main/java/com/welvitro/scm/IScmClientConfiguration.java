package com.welvitro.scm;

public interface IScmClientConfiguration {
}
